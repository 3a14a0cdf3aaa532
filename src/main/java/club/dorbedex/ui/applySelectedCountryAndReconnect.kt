/*
 * Applies a selected country on the view model, then reconnects the VPN using the given context,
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

/** HomeScreen: applySelectedCountry(country) + reconnect. */
suspend fun applySelectedCountryAndReconnect(
    model: HomeViewModel,
    country: String,
    context: Context,
    scope: CoroutineScope,
    vpnState: State<VpnState>,
    vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    model.applySelectedCountry(country)
    // Called only after applySelectedCountry returns, with the same arguments passed through
    // unchanged.
    reconnect(context, scope, vpnState, vpnPermLauncher)
}
