/*
 * Runs Diagnostics against local stub servers, with HostRedirect given their port, and checks the
 * verdict text for tunnel-off and tunnel-on cases. Device.wifi() comes before every case that
 * expects a working network. TunnelController.underlyingNetwork and the per-host redirect are
 * process-wide, so tearDown clears both along with the servers.
 */
package club.dorbedex.vpn

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device
import stubs.HostRedirect
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val servers = StubServers()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        servers.start()
        HostRedirect.install(servers.port)
    }

    @After
    fun tearDown() {
        servers.stop()
        // Clearing the override undoes the one tunnelOnComparesTheTracesBothWays sets for
        // TRACE_HOST.
        HostRedirect.override(TRACE_HOST, null)
        TunnelController.underlyingNetwork = null
    }

    /**
     * Blocks until the run returns its report; the null argument and the empty lambda stay fixed
     * in every case.
     */
    private fun run(tunnelUp: Boolean) = runBlocking { Diagnostics.run(app, tunnelUp, null) {} }

    @Test
    fun tunnelOffVerdictFollowsNetworkAndServer() {
        // Robolectric's own network is not validated.
        assertEquals("No internet connection", run(false).verdict)
        Device.wifi()
        assertEquals("The internet works, the VPN is off", run(false).verdict)
        // With the servers gone, the network stays up and only the service check fails, which
        // gives the third verdict.
        servers.stop()
        assertEquals("The service server is not reachable", run(false).verdict)
    }

    @Test
    fun tunnelOnComparesTheTracesBothWays() {
        Device.wifi()
        // Using the active network as the one under the tunnel lets Diagnostics compare a trace
        // taken inside the tunnel with one taken outside it.
        TunnelController.underlyingNetwork = app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork
        val good = run(true)
        assertEquals("Everything works", good.verdict)
        assertTrue(Diagnostics.Step("Traffic goes through the server", Diagnostics.Status.OK,
            "External address: 127.0.0.1") in good.steps)

        // A trace answering the same address both ways: the traffic goes around the tunnel…
        val same = HttpServer.create(InetSocketAddress(0), 0).apply {
            createContext("/") { x -> x.sendResponseHeaders(200, 0); x.responseBody.use { it.write("ip=192.0.2.7\n".toByteArray()) } }
            start()
        }
        HostRedirect.override(TRACE_HOST, same.address.port)
        assertEquals("Traffic does not go through the VPN", run(true).verdict)
        // …unless there is no network under the tunnel to compare with.
        TunnelController.underlyingNetwork = null
        assertEquals("Everything works", run(true).verdict)

        same.stop(0)
        // With nothing listening for the trace host, the tunnel-on run gets no reply and reports
        // that no data gets through.
        assertEquals("The VPN is on, but no data gets through", run(true).verdict)
    }

    private companion object {
        const val TRACE_HOST = "1.1.1.1"
    }
}
