/*
 * Drives the home-screen widget and the quick-settings tile through Device against StubServers. It
 * checks the status each one shows and that a tap starts or stops the tunnel. setUp starts the
 * servers, installs HostRedirect with their port, clears the stored settings and resets
 * TunnelController to Disconnected, so every run starts from the same state. tearDown stops the
 * tunnel service and delivers that stop before the servers shut down.
 */
package club.dorbedex.widget

import android.app.Application
import android.service.quicksettings.Tile
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.MainActivity
import club.dorbedex.data.dataStore
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState
import club.dorbedex.vpn.activate
import club.dorbedex.vpn.runningTunnel
import club.dorbedex.vpn.settle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.Device
import stubs.HostRedirect
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class WidgetTileTest {
    private val servers = StubServers()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so settle's condition reads the current state on every check.
     */
    private val state get() = TunnelController.state.value

    @Before
    fun setUp() = runBlocking {
        servers.start()
        HostRedirect.install(servers.port)
        app.dataStore.edit { it.clear() }
        TunnelController.setState(VpnState.Disconnected)
    }

    @After
    fun tearDown() {
        TunnelVpnService.stop(app)
        Device.runStartedServices()
        servers.stop()
    }

    /**
     * Expects the last tap to have started MainActivity; it fails if no activity was started.
     */
    private fun opensApp() = assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    @Test
    fun widgetAndTileShowTheStateAndToggleTheTunnel() {
        assertEquals("Disconnected", Device.widgetStatus())
        OrdenWidgetProvider.push(app, VpnState.NoServer)
        assertEquals("No server available", Device.widgetStatus())
        // Consent given but nothing to connect with: the tap opens the app.
        ShadowVpnService.setPrepareResult(null)
        Device.tapWidget()
        opensApp()
        // Fetches the alpha subscription from the stub server and saves it as active, giving the
        // tunnel something to connect with.
        activate(app, servers.base, "alpha")
        // A subscription but no VPN consent: the app asks for it.
        Device.consentNeeded()
        Device.tapWidget()
        opensApp()
        // With consent now granted, this tap starts the tunnel, and settle delivers services and
        // idles the looper until the state is Connected.
        ShadowVpnService.setPrepareResult(null)
        Device.tapWidget()
        settle { state == VpnState.Connected }
        assertEquals("Protected", Device.widgetStatus())
        // The running core is kept so the next tap can be shown to stop it.
        val box = runningTunnel()!!.box!!
        Device.tapWidget()
        // The disconnect tap only queues a service start, which takes effect when delivered here.
        Device.runStartedServices()
        assertEquals(VpnState.Disconnected, state)
        assertFalse(box.running)
        assertEquals("Disconnected", Device.widgetStatus())

        // The tile shows inactive as tapped, and the tap itself starts the tunnel.
        val off = Device.tapTile()
        assertEquals("Tunnel", off.label)
        assertEquals(Tile.STATE_INACTIVE, off.state)
        settle { state == VpnState.Connected }
        // The second tile tap shows active and stops the tunnel once its service start is
        // delivered, leaving no TunnelVpnService running.
        assertEquals(Tile.STATE_ACTIVE, Device.tapTile().state)
        Device.runStartedServices()
        assertEquals(VpnState.Disconnected, state)
        assertNull(runningTunnel())
    }
}
