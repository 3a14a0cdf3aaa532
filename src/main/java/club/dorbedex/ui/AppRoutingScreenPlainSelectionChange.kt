package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel

internal class AppRoutingScreenSelectionChangeSecond(
    private val app: HomeViewModel.AppEntry,
    private val mode: MutableState<String>,
    private val includeSel: MutableState<Set<String>>,
    private val excludeSel: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * A fresh toggle is created per call, so every change carries its own c value.
     */
    override fun invoke(c: Boolean) {
        updateSelected(mode, includeSel, excludeSel, AppRoutingScreenPackageToggleSecond(c, app))
    }
}
