package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import club.dorbedex.BuildConfig
import club.dorbedex.HomeViewModel
import kotlinx.coroutines.CoroutineScope

// PLACEHOLDER: replaced by the real screen.
@Composable
fun AppRoutingScreen(vm: HomeViewModel, onClose: () -> Unit, onApplied: (Boolean) -> Unit) { Text("routing") }

@Composable
internal fun AppRow(app: HomeViewModel.AppEntry, selected: Boolean, tag: String?, forVpn: Boolean,
    modifier: Modifier = Modifier, alwaysDirect: Boolean = false, onSelectionChange: (Boolean) -> Unit) { Text(app.label) }

@Composable
internal fun SectionHeader(text: String, first: Boolean) { Text(text) }

internal fun alwaysDirect(pkg: String, mode: String): Boolean = pkg == BuildConfig.APPLICATION_ID

internal fun appRowAction(app: HomeViewModel.AppEntry, mode: MutableState<String>, includeSel: MutableState<Set<String>>,
    excludeSel: MutableState<Set<String>>): (Boolean) -> Unit = AppRoutingScreenSelectionChangeFirst(app, mode, includeSel, excludeSel)

internal fun attemptClose(dirty: Boolean, onClose: () -> Unit, confirmExit: MutableState<Boolean>) {
    if (dirty) confirmExit.value = true else onClose()
}

internal fun save(dirty: Boolean, scope: CoroutineScope, vm: HomeViewModel, pendingPackages: Set<String>,
    onApplied: (Boolean) -> Unit, onClose: () -> Unit, mode: MutableState<String>) {}

internal fun updateSelected(mode: MutableState<String>, includeSel: MutableState<Set<String>>,
    excludeSel: MutableState<Set<String>>, toggle: (Set<String>) -> Set<String>) {}
