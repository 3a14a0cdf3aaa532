/*
 * Applies a location profile on the view model, then reconnects the VPN using the given context,
 * scope, VPN state and permission launcher.
 */
package club.dorbedex.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import club.dorbedex.HomeViewModel
import club.dorbedex.vpn.VpnState
import kotlinx.coroutines.CoroutineScope

/** HomeScreen: `applyLocationProfile(profile)` y reconecta. */
suspend fun applyLocationProfileAndReconnect(
    model: HomeViewModel,
    profile: String,
    context: Context,
    scope: CoroutineScope,
    vpnState: State<VpnState>,
    vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    model.applyLocationProfile(profile)
    // Called only after applyLocationProfile returns, with the same arguments passed through
    // unchanged.
    reconnect(context, scope, vpnState, vpnPermLauncher)
}
