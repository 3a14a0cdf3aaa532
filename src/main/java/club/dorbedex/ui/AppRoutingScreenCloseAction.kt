/*
 * Wraps the dirty flag, close callback and confirm-exit state into a no-argument callback that
 * forwards them to attemptClose.
 */
package club.dorbedex.ui

import androidx.compose.runtime.MutableState

internal class AppRoutingScreenCloseAction(
    private val dirty: Boolean,
    private val onClose: () -> Unit,
    private val confirmExit: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = attemptClose(dirty, onClose, confirmExit)
}
