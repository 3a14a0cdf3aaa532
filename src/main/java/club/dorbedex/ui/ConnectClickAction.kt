/*
 * Holds the context, both permission launchers and the VPN state holder, and passes them unchanged
 * to onConnectClick each time it is invoked.
 */
package club.dorbedex.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import club.dorbedex.vpn.VpnState

internal class ConnectClickAction(
    private val context: Context,
    private val notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<VpnState>,
    private val vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    /**
     * The State object is passed rather than its value, so onConnectClick can read the current
     * VpnState at click time.
     */
    override fun invoke() = onConnectClick(context, notifPermLauncher, state, vpnPermLauncher)
}
