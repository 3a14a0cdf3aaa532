// Stand-in for the device's TUN: Robolectric has no VPN system service, so establish() hands out
// one end of a pipe and TunnelVpnService's own code runs on to its state.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * VpnService.Builder whose establish() returns a real descriptor. The String forms parse with the
 * JDK (Android's InetAddress.parseNumericAddress is missing on the JVM), then run the real ones;
 * the per-app rules check the app is installed, as Android does.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    // The other end stays open (and referenced) while the tunnel holds its end.
    private var peer: ParcelFileDescriptor? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { installed(pkg) }

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { installed(pkg) }

    // Throws NameNotFoundException for an app that isn't installed.
    private fun installed(pkg: String) = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (tun, other) = ParcelFileDescriptor.createPipe()
        peer = other
        return tun
    }
}
