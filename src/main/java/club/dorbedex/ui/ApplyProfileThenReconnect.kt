/*
 * Applies a location profile through the view model and then calls reconnect with the caller's
 * scope, VPN state holder and Intent launcher. The calls run one after the other, so reconnect
 * starts only after applyLocationProfile returns.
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

/**
 * Applies the chosen location profile, then reconnects the tunnel.
 */
internal suspend fun applyProfileThenReconnect(
    model: HomeViewModel,
    profile: String,
    context: Context,
    scope: CoroutineScope,
    state: State<VpnState>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    model.applyLocationProfile(profile)
    // The scope, state holder and launcher go straight to reconnect; this function keeps none of
    // them.
    reconnect(context, scope, state, launcher)
}
