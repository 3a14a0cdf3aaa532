package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel

internal class AppRoutingScreenPlainSelectionChange(
    private val app: HomeViewModel.AppEntry,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * A fresh toggle is created per call, so every change carries its own checked value.
     */
    override fun invoke(checked: Boolean) {
        updateSelected(mode, includeSel, excludeSel, AppRoutingScreenPlainPackageToggle(checked, app))
    }
}
