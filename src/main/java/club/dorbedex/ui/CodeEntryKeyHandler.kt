/*
 * Handles arrow keys as a key callback: Down and Up presses move focus through the FocusManager,
 * and all other events pass on unconsumed.
 */
package club.dorbedex.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** CodeEntryCard.onKey: Down/Up mueven el foco entre los campos. */
class CodeEntryKeyHandler(
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press moves focus once and not again on release; returns
        // false for all other event types.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                focusManager.moveFocus(FocusDirection.Down)
                // Returning true marks the key as consumed.
                true
            }
            Key.DirectionUp -> {
                focusManager.moveFocus(FocusDirection.Up)
                true
            }
            else -> false
        }
    }
}
