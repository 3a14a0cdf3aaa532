/*
 * Lists the servers of the active subscription so the user can pick one, with "automatic" as an
 * extra first row. The servers, the current pick and the last ping times are collected from the
 * view model as state. The shown list is re-sorted on every recomposition, by name or by ping
 * according to a saveable flag. A tap goes through choose, which stores the pick through the view
 * model. Its callback then picks the snackbar text from the tunnel state, shows the snackbar and
 * calls onPicked. The top-bar action asks the view model to ping all servers, and new times reach
 * the screen through the pings flow.
 */
package club.dorbedex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import club.dorbedex.HomeViewModel
import club.dorbedex.R
import club.dorbedex.vpn.ServerPing
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.launch

/**
 * The servers of the active subscription: "automatic" first, then each server, sorted by name or
 * by the last ping. A pick is stored, confirmed by a snackbar and reported through [onPicked].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerListScreen(vm: HomeViewModel, onBack: () -> Unit, onPicked: () -> Unit) {
    BackHandler(onBack = onBack)
    val servers by vm.servers.collectAsState()
    val pick by vm.pick.collectAsState()
    val pings by vm.pings.collectAsState()
    // rememberSaveable keeps the chosen sort across configuration changes such as rotation.
    var byPing by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Tied to this composition, so a snackbar still pending is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Both texts are resolved here because stringResource is composable and cannot be called
    // inside the pick callback.
    val saved = stringResource(R.string.home_list_saved)
    val savedReconnect = stringResource(R.string.home_list_saved_reconnect)
    // The tag is a server tag, or the empty string for automatic; the empty pick is what marks the
    // automatic row as selected.
    val choose: (String) -> Unit = { tag ->
        vm.pickServer(tag) {
            // Read after the store: a running tunnel is about to be reconnected by onPicked.
            val text = if (TunnelController.state.value == VpnState.Connected) savedReconnect else saved
            // Launched rather than awaited, so onPicked runs right away without waiting for the
            // snackbar.
            scope.launch { showSavedSnackbar(snackbar, text) }
            onPicked()
        }
    }
    // No answer (-1) and not yet pinged both sort after every measured time; ties go by name.
    val byName = compareBy(String.CASE_INSENSITIVE_ORDER, ServerPing.Item::tag)
    // Example with pings A=120, B=-1 and C=80, and D not pinged: the order is C, A, then B and D,
    // which both map to Long.MAX_VALUE and so fall back to name order.
    val shown = if (byPing) servers.sortedWith(compareBy<ServerPing.Item> { s ->
        pings[s.tag]?.takeIf { it >= 0 } ?: Long.MAX_VALUE
    }.then(byName)) else servers.sortedWith(byName)
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsServerListScreen.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsServerListScreen.backIcon) },
                actions = { TextButton(onClick = vm::pingAll, content = ComposableSingletonsServerListScreen.pingButtonText) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The two chips act as one choice: exactly one is selected, since each mirrors the
            // same flag.
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !byPing, onClick = { byPing = false }, label = { Text(stringResource(R.string.srv_sort_name)) })
                FilterChip(selected = byPing, onClick = { byPing = true }, label = { Text(stringResource(R.string.srv_sort_ping)) })
            }
            LazyColumn {
                // The automatic row is outside the sorted list, so it stays first whichever sort
                // is chosen.
                item {
                    // The RadioButton has a null onClick, so taps are handled once, by the row's
                    // selectable modifier, which also gives the whole row the radio-button role.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.srv_auto)) },
                        supportingContent = { Text(stringResource(R.string.srv_auto_sub)) },
                        leadingContent = { RadioButton(selected = pick.isEmpty(), onClick = null) },
                        modifier = Modifier.selectable(selected = pick.isEmpty(), role = Role.RadioButton) { choose("") },
                    )
                }
                // No keys: two links of a subscription may carry the same name.
                items(shown) { s ->
                    val ms = pings[s.tag]
                    // A server missing from pings gets a null trailing slot and shows nothing; -1
                    // shows "no answer", and any other value shows milliseconds.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.srv_entry, s.tag)) },
                        leadingContent = { RadioButton(selected = pick == s.tag, onClick = null) },
                        trailingContent = ms?.let {
                            { Text(if (it >= 0) stringResource(R.string.srv_ms, it) else stringResource(R.string.srv_no_answer)) }
                        },
                        modifier = Modifier.selectable(selected = pick == s.tag, role = Role.RadioButton) { choose(s.tag) },
                    )
                }
            }
        }
    }
}
