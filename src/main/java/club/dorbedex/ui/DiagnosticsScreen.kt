/*
 * Runs the connection self-test and shows its results as they arrive. A LaunchedEffect keyed on
 * the run counter clears the old results, then calls Diagnostics.run. Each step it reports is
 * appended to a snapshot list, and the returned report is stored in state. Until a report exists
 * the screen shows the live steps and a spinner. Once it exists, the report's own steps are shown
 * along with the verdict, optional advice and a recheck button. That button bumps the counter and
 * restarts the effect, and the top-bar copy action works only once a report is present.
 */
package club.dorbedex.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import club.dorbedex.HomeViewModel
import club.dorbedex.R
import club.dorbedex.vpn.Diagnostics
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.launch

/** The connection self-test: runs on opening and on "check again", shows each step as it lands. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(vm: HomeViewModel, onBack: () -> Unit) {
    // System back goes to the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // A snapshot list, so each step added from the effect triggers a recomposition.
    val steps = remember { mutableStateListOf<Diagnostics.Step>() }
    // Null means a run is still in progress; it decides whether the spinner shows, whether copy is
    // enabled and which step list is drawn.
    var report by remember { mutableStateOf<Diagnostics.Report?>(null) }
    // Only a trigger: its value matters only as the effect key, e.g. 0 runs once on opening, and a
    // tap on recheck makes it 1, which starts a new run.
    var run by remember { mutableIntStateOf(0) }
    // Changing the key cancels a run still in progress before starting the next, so two runs never
    // write into the same list.
    LaunchedEffect(run) {
        // Clearing first keeps steps and the verdict of the previous run from mixing with the new
        // one, and null brings the spinner back.
        steps.clear()
        report = null
        // The tunnel state is read once per run, so a connect or disconnect during the run is not
        // seen until the next one; an empty pick is passed as null.
        val tunnelUp = TunnelController.state.value == VpnState.Connected
        // onStep comes on the IO dispatcher: launch puts each step back on this effect's (main)
        // thread, and a re-run cancels the ones still queued.
        report = Diagnostics.run(context, tunnelUp, vm.pick.value.ifEmpty { null }) { step -> launch { steps.add(step) } }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = ComposableSingletonsDiagnosticsScreen.titleText,
            navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsDiagnosticsScreen.backIcon) },
            actions = {
                TextButton(
                    onClick = {
                        val r = report ?: return@TextButton
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.diag_title), Diagnostics.asText(context, r)))
                    },
                    enabled = report != null,
                    content = ComposableSingletonsDiagnosticsScreen.copyButtonText,
                )
            },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            // The finished report holds every step, so it wins over the live list.
            (report?.steps ?: steps).forEach { step ->
                val (icon, tint) = when (step.status) {
                    // This when has no else branch, so adding a value to Diagnostics.Status
                    // requires a new branch here.
                    Diagnostics.Status.OK -> Icons.Filled.CheckCircle to MaterialTheme.colorScheme.primary
                    Diagnostics.Status.WARN -> Icons.Filled.Warning to MaterialTheme.colorScheme.tertiary
                    Diagnostics.Status.FAIL -> Icons.Filled.Error to MaterialTheme.colorScheme.error
                }
                // The content description is the status name, so screen readers announce OK, WARN
                // or FAIL for each step.
                ListItem(
                    headlineContent = { Text(step.title) },
                    supportingContent = { Text(step.detail) },
                    leadingContent = { Icon(icon, contentDescription = step.status.name, tint = tint) },
                )
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Copied into a local val so the delegated var can be smart-cast to non-null in
                // the else branch.
                val r = report
                if (r == null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                        Text(stringResource(R.string.diag_running))
                    }
                } else {
                    // Verdict, advice and hint come only from the finished report.
                    Text(r.verdict, style = MaterialTheme.typography.titleMedium)
                    // Advice is optional and takes no space when null.
                    r.advice?.let { Text(it) }
                    Text(stringResource(R.string.diag_support_hint), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    // Incrementing the counter is the only way to re-run the test without leaving
                    // the screen.
                    Button(onClick = { run++ }) { Text(stringResource(R.string.diag_recheck)) }
                }
            }
        }
    }
}
