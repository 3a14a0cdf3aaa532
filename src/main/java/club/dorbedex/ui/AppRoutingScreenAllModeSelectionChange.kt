package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel

internal class AppRoutingScreenSelectionChangeFirst(
    private val app: HomeViewModel.AppEntry,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * Each call builds a new toggle, so the checked value c travels with this change only.
     */
    override fun invoke(c: Boolean) {
        updateSelected(mode, includeSel, excludeSel, AppRoutingScreenPackageToggleFirst(c, app))
    }
}
