/*
 * Routes incoming VIEW links into the app and hosts the Compose UI. On creation and on each new
 * intent, handleActivation sorts the link: an import-scheme link passes a subscription URL to the
 * HomeViewModel, and an activation link on an allowed host carries a code that is redeemed at once
 * or, if a different code is already stored, held for confirmation. The view model's pendingSub
 * and pendingActivation drive two dialogs, whose buttons clear the pending value before applying
 * it. handledUri survives recreation so the same link is not acted on twice.
 */
package club.dorbedex

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import club.dorbedex.data.SettingsRepository
import club.dorbedex.ui.AppRoot
import club.dorbedex.ui.theme.TunnelTheme
import club.dorbedex.vpn.ImportLink
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelCore
import club.dorbedex.vpn.VpnState
import club.dorbedex.widget.OrdenTileService
import club.dorbedex.widget.OrdenWidgetProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    // The activation link already handled; kept across recreation via onSaveInstanceState.
    private var handledUri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // log the libbox version off the main thread; failures are ignored
        thread(name = "libbox-smoke") {
            runCatching { Log.i("TunnelCore", "libbox ${TunnelCore.version()}") }
        }
        // restore the handled link so a recreated Activity doesn't prompt for it again
        if (savedInstanceState != null) handledUri = savedInstanceState.getString(KEY_HANDLED)
        // Runs after handledUri is restored, so a link that was already handled before recreation
        // is skipped here.
        handleActivation(intent)

        enableEdgeToEdge()
        setContent {
            TunnelTheme {
                AppRoot()
                // collectAsState recomposes whenever pendingSub changes; a non-null value keeps
                // the dialog on screen until dismissSub clears it.
                val newSub = vm().pendingSub.collectAsState().value
                if (newSub != null) {
                    val host = newSub.substringAfter("://").substringBefore('/')
                    // Every exit (outside tap, keep, replace) calls dismissSub; replace also calls
                    // addSubscription with the captured URL, so the dialog closes before the
                    // subscription changes.
                    AlertDialog(
                        onDismissRequest = { vm().dismissSub() },
                        confirmButton = {
                            TextButton(onClick = { vm().dismissSub(); vm().addSubscription(newSub) }) {
                                Text(stringResource(R.string.dlg_replace))
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { vm().dismissSub() }) { Text(stringResource(R.string.dlg_keep_current)) }
                        },
                        title = { Text(stringResource(R.string.dlg_replace_sub_title)) },
                        text = { Text(stringResource(R.string.dlg_replace_sub_text, host)) },
                    )
                }
                val pending = vm().pendingActivation.collectAsState().value
                if (pending != null) {
                    // Confirming passes the held code through redeemCode, which normalizes it
                    // again before redeeming.
                    AlertDialog(
                        onDismissRequest = { vm().dismissReplace() },
                        confirmButton = {
                            TextButton(onClick = { vm().dismissReplace(); redeemCode(pending) }) {
                                Text(stringResource(R.string.dlg_replace))
                            }
                        },
                        dismissButton = { TextButton(onClick = { vm().dismissReplace() }) { Text(stringResource(R.string.dlg_keep_current)) } },
                        title = { Text(stringResource(R.string.dlg_replace_code_title)) },
                        text = { Text(stringResource(R.string.dlg_replace_code_text, pending)) },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this link rather than the one that started the
        // activity.
        setIntent(intent)
        // Clearing handledUri lets a link identical to the previous one be processed again when it
        // arrives as a new intent.
        handledUri = null
        handleActivation(intent)
    }

    private fun handleActivation(i: Intent?) {
        if (i?.action != Intent.ACTION_VIEW) return
        val uri = i.data ?: return
        if (uri.toString() == handledUri) return
        // An import link carries a subscription URL, which is offered before it replaces the active one.
        if (uri.scheme in ImportLink.schemes) {
            handledUri = uri.toString()
            // If extractUrl yields null, the whole link string goes straight to addSubscription
            // with no dialog.
            ImportLink.extractUrl(uri.toString())?.let { vm().offerSub(it) } ?: vm().addSubscription(uri.toString())
            return
        }
        // Host and path must match exactly; any other link is ignored.
        if (uri.host !in ALLOWED_HOSTS || uri.path != "/activate") return
        // Normalizes the code, e.g. " ab12 " becomes "AB12"; a missing parameter becomes empty and
        // stops here.
        val code = uri.getQueryParameter("code")?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) return
        lifecycleScope.launch {
            // Reads only the currently stored access code, normalized the same way so case and
            // spaces don't count as a difference.
            val existing = SettingsRepository(this@MainActivity).accessCode.first().trim().uppercase()
            handledUri = uri.toString()
            // No stored code, or the same code, redeems directly; only a different stored code
            // asks first.
            if (existing.isNotEmpty() && existing != code) {
                // a different code is already set -> ask before replacing it
                vm().askReplace(code)
            } else {
                redeemCode(code)
            }
        }
    }

    private fun forceState(name: String) {
        val st = when (name.lowercase()) {
            "connected" -> VpnState.Connected
            "connecting" -> VpnState.Connecting
            "verifying" -> VpnState.Verifying
            "noserver" -> VpnState.NoServer
            else -> VpnState.Disconnected
        }
        TunnelController.setState(st)
        runCatching { OrdenWidgetProvider.push(this, st) }
        runCatching { OrdenTileService.refreshTile(this) }
    }

    private fun redeemCode(code: String) {
        // Empty or blank codes are dropped before they reach the view model.
        val c = code.trim().uppercase()
        if (c.isEmpty()) return
        vm().redeem(c)
    }

    /**
     * ViewModelProvider returns the same HomeViewModel for this activity across configuration
     * changes, so each call shares one state.
     */
    private fun vm() = ViewModelProvider(this)[HomeViewModel::class.java]

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the handled link, or null, for restoration in onCreate.
        outState.putString(KEY_HANDLED, handledUri)
    }

    private companion object {
        val ALLOWED_HOSTS = setOf("join.tunnelapp.example", "account.tunnelapp.example")
        const val KEY_HANDLED = "handled_uri"
    }
}
