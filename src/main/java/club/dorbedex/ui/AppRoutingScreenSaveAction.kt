/*
 * Bundles the dirty flag, scope, view model, pending packages, callbacks and mode into a
 * no-argument callback that calls save. The package set is fixed when the action is built.
 */
package club.dorbedex.ui

import androidx.compose.runtime.MutableState
import club.dorbedex.HomeViewModel
import kotlinx.coroutines.CoroutineScope

internal class AppRoutingScreenSaveAction(
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val vm: HomeViewModel,
    private val pendingPackages: Set<String>,
    private val onApplied: (Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val mode: MutableState<String>,
) : () -> Unit {
    override fun invoke() = save(dirty, scope, vm, pendingPackages, onApplied, onClose, mode)
}
