package club.dorbedex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The connect button: a running tunnel stops; otherwise the notification permission is asked
 * first (API 33+), then the VPN consent, then the tunnel starts.
 */
fun onConnectClick(
    context: Context,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<VpnState>,
    vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (state.value != VpnState.Disconnected) {
        TunnelVpnService.stop(context)
        return
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    startWithConsent(context, vpnPermLauncher)
}

/** Asks for the VPN consent when the system wants it, else starts the tunnel. */
fun startWithConsent(context: Context, vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val consent = VpnService.prepare(context)
    if (consent != null) vpnPermLauncher.launch(consent) else TunnelVpnService.start(context)
}

/** Rebuilds a running tunnel so it takes the changed settings; a stopped one stays stopped. */
fun reconnect(
    context: Context,
    scope: CoroutineScope,
    state: State<VpnState>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (state.value == VpnState.Disconnected) return
    scope.launch { startWithConsent(context, launcher) }
}
