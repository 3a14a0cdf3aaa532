/*
 * Shows TunnelController's current state on the quick-settings tile and sends taps to
 * TunnelVpnService.toggle. The tile is read only while the system listens to it, so refreshTile
 * asks the system to listen again. That makes onStartListening run, which reads the state afresh.
 */
package club.dorbedex.widget

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import club.dorbedex.R
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState

/** Quick-settings tile: shows the tunnel's state and toggles the tunnel. */
class OrdenTileService : TileService() {

    override fun onStartListening() {
        val tile = qsTile ?: return
        val s = TunnelController.state.value
        tile.label = getString(R.string.tile_label)
        // Every state but Disconnected shows as active, Connecting and NoServer included.
        tile.state = if (s == VpnState.Disconnected) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.subtitle = getString(OrdenWidgetProvider.statusText(s))
        tile.updateTile()
    }

    override fun onClick() = TunnelVpnService.toggle(this)

    companion object {
        /** Asks the system to redraw the tile. */
        fun refreshTile(ctx: Context) {
            requestListeningState(ctx, ComponentName(ctx, OrdenTileService::class.java))
        }
    }
}
