package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel

internal class AppRoutingScreenAllModeSelectionChange(
    private val app: HomeViewModel.AppEntry,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * Each call builds a new toggle, so the checked value travels with this change only.
     */
    override fun invoke(checked: Boolean) {
        updateSelected(mode, includeSel, excludeSel, AppRoutingScreenAllModePackageToggle(checked, app))
    }
}
