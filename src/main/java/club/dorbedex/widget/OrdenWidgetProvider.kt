/*
 * Draws the tunnel state into every placed home-screen widget and turns taps on a widget into
 * tunnel toggles. push builds one RemoteViews for all widget ids, and gives its root a broadcast
 * PendingIntent aimed back at this provider with ACTION_TAP. onReceive catches that action before
 * the base class, which handles the other widget broadcasts, such as the update that reaches
 * onUpdate. statusText maps each state to a string id, and the tile uses it too, so both show the
 * same wording.
 */
package club.dorbedex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import club.dorbedex.R
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState

/** Home-screen widget: shows the tunnel's state; a tap toggles the tunnel or opens the app. */
class OrdenWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        push(ctx, TunnelController.state.value)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Checked before super so a tap never reaches the base dispatch; any other action goes on
        // as usual.
        if (intent.action == ACTION_TAP) TunnelVpnService.toggle(ctx) else super.onReceive(ctx, intent)
    }

    companion object {
        private const val ACTION_TAP = "club.dorbedex.widget.TAP"

        /** The status text of [s], shared with the tile. */
        fun statusText(s: VpnState): Int = when (s) {
            VpnState.Connected -> R.string.status_protected
            // Connecting and Verifying share one text, so the widget cannot tell them apart.
            VpnState.Connecting, VpnState.Verifying -> R.string.status_connecting
            VpnState.NoServer -> R.string.status_noserver
            VpnState.Disconnected -> R.string.status_disconnected
        }

        /** Redraws every placed widget with [s]. */
        fun push(ctx: Context, s: VpnState) {
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(ctx, OrdenWidgetProvider::class.java))
            // With no widget placed, nothing is built and no PendingIntent is created.
            if (ids.isEmpty()) return
            val tap = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, OrdenWidgetProvider::class.java).setAction(ACTION_TAP), PendingIntent.FLAG_IMMUTABLE)
            val views = RemoteViews(ctx.packageName, R.layout.orden_widget).apply {
                setTextViewText(R.id.widget_status, ctx.getString(statusText(s)))
                setOnClickPendingIntent(R.id.widget_root, tap)
            }
            manager.updateAppWidget(ids, views)
        }
    }
}
