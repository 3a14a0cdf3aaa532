/*
 * Draws one list row for the app at index i, always with selected set to false. Its selection
 * callback holds the shared mode and selection states, so each row writes into the same state.
 */
package club.dorbedex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import club.dorbedex.HomeViewModel

// Row content for an unselected app in the routing list.
internal class AppRoutingScreenPlainItem(
    private val items: List<HomeViewModel.AppEntry>,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this lookup throws.
        val app = items[i]
        // Calling animateItem inside the LazyItemScope lets the row animate when the list moves
        // it.
        AppRow(
            app,
            selected = false,
            null,
            false,
            modifier = with(scope) { Modifier.animateItem() },
            onSelectionChange = remember(mode, includeSel, excludeSel, app) {
                // Remembering on the states and the app keeps one callback across recompositions,
                // and rebuilds it only when one of those keys changes.
                AppRoutingScreenPlainSelectionChange(
                    app,
                    mode,
                    includeSel,
                    excludeSel
                )
            },
        )
    }
}
