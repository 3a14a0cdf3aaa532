// Stand-in for the device's real (non-VPN) network: requests opened on it reach StubServers
// through 127.0.0.2, so "around the tunnel" shows another address than "through the tunnel".
package stubs

import android.net.Network
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Robolectric's ShadowNetwork (bindSocket only records the socket) plus openConnection. */
@Implements(Network::class)
class ShadowUnderlyingNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = HostRedirect.target(url, "127.0.0.2").openConnection(Proxy.NO_PROXY)
}
