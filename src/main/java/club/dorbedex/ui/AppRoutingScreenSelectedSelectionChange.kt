package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel

internal class AppRoutingScreenSelectedSelectionChange(
    private val app: HomeViewModel.AppEntry,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * The checked value is wrapped into a new toggle each time, so earlier changes never reuse it.
     */
    override fun invoke(checked: Boolean) {
        updateSelected(mode, includeSel, excludeSel, AppRoutingScreenSelectedPackageToggle(checked, app))
    }
}
