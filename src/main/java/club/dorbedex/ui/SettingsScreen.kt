/*
 * Builds the settings screen and its two row helpers. SettingsScreen reads its values straight
 * from the repository flows and writes each change back through the repository. Changes the
 * tunnel's config depends on go through one launcher that stores first and calls onChanged only
 * after the store returns. Auto-connect and the hardware-id switch are stored without onChanged.
 * The DNS and excluded-hosts fields keep local drafts and are written only when Save is pressed.
 */
package club.dorbedex.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import club.dorbedex.HomeViewModel
import club.dorbedex.R
import club.dorbedex.vpn.ConfigBuilder
import kotlinx.coroutines.launch

/**
 * The device settings, each stored in the repository as it changes. [onChanged] follows every
 * stored change the tunnel's config is built from (LAN, DNS, excluded hosts, location).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: HomeViewModel, onBack: () -> Unit, onChanged: () -> Unit) {
    // The system back gesture leads out the same way as the top bar's back icon.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the repository emits, so the switch shows off (autoConnect == true) until
    // the stored value is read.
    val autoConnect by vm.repo.autoConnect.collectAsState(initial = null)
    // Starts at true, so the hardware-id switch shows on until the stored value arrives.
    val sendHwid by vm.repo.sendHwid.collectAsState(initial = true)
    val profile by vm.repo.locationProfile.collectAsState(initial = "")
    // Stays null until read; the LAN block and both Save buttons depend on it, and the Save
    // buttons stay disabled while it is null.
    val opts by vm.repo.vlessaOptions.collectAsState(initial = null)
    // Remembered with vm as key, so recompositions reuse one handler and a new one is made only
    // for another view model.
    val hwidToggle = remember(vm) { HwidToggleHandler(vm) }
    // The drafts start from the stored values once they are read (the key flips once), and later
    // stores leave what is being typed alone.
    var dns by rememberSaveable(opts != null) { mutableStateOf(opts?.dns.orEmpty()) }
    // The stored host list is shown one host per line, the same shape the Save comparison below
    // splits it back into.
    var exclude by rememberSaveable(opts != null) { mutableStateOf(opts?.excludedHosts.orEmpty().joinToString("\n")) }
    // The store runs in the composition's scope and is awaited before onChanged, so a reconnect
    // sees the new value. If the screen leaves composition first, the scope is cancelled and
    // onChanged may not run.
    val storeForTunnel: (suspend () -> Unit) -> Unit = { store -> scope.launch { store(); onChanged() } }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.set_title)) },
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            // Auto-connect is stored without onChanged, because the tunnel's config is not built
            // from it.
            SwitchRow(R.string.set_autoconnect, R.string.set_autoconnect_sub, autoConnect == true) {
                scope.launch { vm.repo.setAutoConnect(it) }
            }
            // This row stores nothing; its button only opens the system page.
            ListItem(
                headlineContent = { Text(stringResource(R.string.set_always_on)) },
                supportingContent = { Text(stringResource(R.string.set_always_on_sub)) },
                trailingContent = {
                    TextButton(onClick = {
                        // Always-on is the system's switch; the app can only lead there.
                        try {
                            context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        } catch (_: ActivityNotFoundException) {
                            // Some builds (TVs among them) have no VPN settings page: nothing to open.
                        }
                    }) { Text(stringResource(R.string.set_open)) }
                },
            )
            // Like auto-connect, this switch does not go through storeForTunnel, so it never calls
            // onChanged.
            SwitchRow(R.string.set_hwid, R.string.set_hwid_sub, sendHwid, hwidToggle)
            HorizontalDivider()
            // The switch reflects the stored allowLan, not a local draft, so it flips only once
            // the store has emitted.
            SwitchRow(R.string.set_lan, R.string.set_lan_sub, opts?.allowLan == true) { on -> storeForTunnel { vm.repo.setLan(on) } }
            // Shown only while the stored options have LAN on, so the credentials appear after the
            // store lands, not on the tap itself.
            opts?.takeIf { it.allowLan }?.let { o ->
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text(stringResource(R.string.set_lan_how), style = MaterialTheme.typography.bodySmall)
                    // User, password and port of the LAN proxy; the address is the phone's own.
                    Text("${o.inboundUsername} · ${o.inboundPassword} · ${ConfigBuilder.LAN_PORT}",
                        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 8.dp))
                }
            }
            SavedField(R.string.set_dns, R.string.set_dns_sub, dns, { dns = it }, singleLine = true,
                changed = opts != null && dns.trim() != opts?.dns.orEmpty()) { storeForTunnel { vm.repo.setDns(dns) } }
            SavedField(R.string.set_exclude, R.string.set_exclude_sub, exclude, { exclude = it }, singleLine = false,
                // Compared as the tunnel reads it: one trimmed host a line, blank lines dropped.
                changed = opts != null && exclude.lines().map { it.trim() }.filter { it.isNotEmpty() } != opts?.excludedHosts) {
                // The raw draft is passed on; the comparison above reads "a.com\n\n b.com " as
                // [a.com, b.com], so that text counts as unchanged against a stored list of those
                // two.
                storeForTunnel { vm.repo.setExclude(exclude) }
            }
            HorizontalDivider()
            // A heading only: it has no click handler, and the options below carry the choice.
            ListItem(
                headlineContent = { Text(stringResource(R.string.set_location)) },
                supportingContent = { Text(stringResource(R.string.set_location_sub)) },
            )
            // Each entry gives the stored key and the title and description string ids of one
            // option.
            LOCATIONS.forEach { (key, title, desc) ->
                ListItem(
                    headlineContent = { Text(stringResource(title)) },
                    supportingContent = { Text(stringResource(desc)) },
                    leadingContent = { RadioButton(selected = profile == key, onClick = null) },
                    modifier = Modifier.selectable(selected = profile == key, role = Role.RadioButton) {
                        // Tapping the option already chosen stores nothing and triggers no
                        // onChanged, so the tunnel is not rebuilt.
                        if (profile != key) storeForTunnel { vm.applyLocationProfile(key) }
                    },
                )
            }
        }
    }
}

/** A setting that is a switch; the whole row toggles it. */
@Composable
private fun SwitchRow(title: Int, sub: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The Switch takes no handler of its own, so taps anywhere on the row go through toggleable,
    // which passes the flipped value, and accessibility sees a single switch.
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = { Text(stringResource(sub)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
    )
}

/** A text setting with its own Save button, enabled while the text differs from the stored one. */
@Composable
private fun SavedField(label: Int, hint: Int, value: String, onValue: (String) -> Unit, singleLine: Boolean,
    changed: Boolean, onSave: () -> Unit) {
    // End alignment puts the Save button under the field's right edge.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalAlignment = Alignment.End) {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            label = { Text(stringResource(label)) },
            supportingText = { Text(stringResource(hint)) },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
            modifier = Modifier.fillMaxWidth(),
        )
        // Pressing Save while enabled only calls onSave; the draft stays as typed, and the button
        // turns off again once the stored value matches it.
        TextButton(onClick = onSave, enabled = changed) { Text(stringResource(R.string.set_save)) }
    }
}
