// Stand-in for what Android does for a user and Robolectric doesn't: running started services,
// a validated network, binding :olc, the VPN consent and notification permission dialogs, the home-screen widget, the
// quick-settings tile and the installed apps. Its shadows (ShadowVpnBuilder,
// ShadowUnderlyingNetwork) are listed once, in src/test/resources/robolectric.properties.
package stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import club.dorbedex.R
import club.dorbedex.vpn.OlcService
import club.dorbedex.widget.OrdenTileService
import club.dorbedex.widget.OrdenWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** The device's part; call on the test (main) thread. */
object Device {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    // One running instance per service class, as Android keeps it; dropped with its application
    // (Robolectric makes a new one per test but keeps this object).
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var stateOf: Application? = null
    private var startId = 0
    private var widgetId: Int? = null

    /** Delivers every intent started with startService/startForegroundService to its service. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        forCurrentApp()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val c = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            c.withIntent(intent).startCommand(0, ++startId)
            // A service that stopped itself is destroyed, as Android does.
            if (shadowOf(c.get()).isStoppedBySelf) {
                c.destroy()
                services.remove(cls)
            }
        }
    }

    private fun forCurrentApp() {
        if (stateOf !== app) { services.clear(); widgetId = null; stateOf = app }
    }

    /** Makes the active network a validated Wi-Fi one, as on a phone at home (Robolectric's isn't validated). */
    fun wifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Makes OlcClient's bindService reach an OlcService (in this process, not in :olc). */
    fun bindOlc() {
        val binder = Robolectric.buildService(OlcService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, OlcService::class.java), ComponentName(app, OlcService::class.java), binder)
    }

    /** VpnService.prepare asks for consent until [answerVpnConsent] says yes. */
    fun consentNeeded() {
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
    }

    /** Answers the consent dialog [activity] opened for a result. */
    fun answerVpnConsent(activity: Activity, yes: Boolean) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no VPN consent asked")
        // Cleared first: the answer's handler may ask VpnService.prepare again.
        if (yes) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Grants or denies POST_NOTIFICATIONS and answers [activity]'s pending request. */
    fun answerNotificationPermission(activity: Activity, yes: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission ?: error("no permission asked")
        val perm = Manifest.permission.POST_NOTIFICATIONS
        if (yes) shadowOf(app).grantPermissions(perm) else shadowOf(app).denyPermissions(perm)
        val result = if (yes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    /** Places the widget once; returns its id. */
    fun placeWidget(): Int {
        forCurrentApp()
        return widgetId ?: shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(OrdenWidgetProvider::class.java, R.layout.orden_widget).also { widgetId = it }
    }

    private fun widgetView(): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(placeWidget())

    /** The widget's status line. */
    fun widgetStatus(): String = widgetView().findViewById<TextView>(R.id.widget_status)!!.text.toString()

    /** Taps the widget and delivers its broadcast. */
    fun tapWidget() {
        widgetView().findViewById<View>(R.id.widget_root)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps the quick-settings tile; returns the tile as it showed when tapped. */
    fun tapTile(): Tile {
        val tile = Robolectric.buildService(OrdenTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        return tile.qsTile
    }

    /** Installs a few apps (one of them a system app) for the routing screen. */
    fun installApps() {
        listOf(
            Triple("Maps", "com.example.maps", false),
            Triple("Messenger", "com.example.messenger", false),
            Triple("Video", "com.example.video", false),
            Triple("System UI", "com.example.systemui", true),
        ).forEach { (label, pkg, system) ->
            val info = ApplicationInfo().apply {
                packageName = pkg; name = label; nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        }
    }
}
