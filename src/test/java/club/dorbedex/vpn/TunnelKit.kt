package club.dorbedex.vpn

import android.content.Context
import android.os.Looper
import club.dorbedex.data.SettingsRepository
import club.dorbedex.data.VlessaSubs
import io.nekohasekai.mobile.Runtime
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Device

internal fun field(c: Class<*>, name: String, of: Any?) = c.getDeclaredField(name).apply { isAccessible = true }.get(of)

/** The TunnelVpnService Device runs, while it runs. */
internal fun runningTunnel() = (field(Device::class.java, "services", null) as Map<*, *>)
    .get(TunnelVpnService::class.java)?.let { (it as ServiceController<*>).get() as TunnelVpnService }

/** OlcBridge's runtimes by port. */
internal fun olcRuntimes() = (field(OlcBridge::class.java, "slots", null) as Map<*, *>)
    .map { (port, slot) -> port as Int to field(slot!!.javaClass, "rt", slot) as Runtime }.toMap()

/** Fetches the stand-in's subscription [name] and saves it as the active one. */
internal fun activate(ctx: Context, base: String, name: String) = runBlocking {
    val url = "$base/sub/$name"
    SettingsRepository(ctx).saveSub(VlessaSubs.Entry(name, url, URL(url).readText()), true)
}

/** Delivers started services and idles the main looper until [done] (10 s at most). */
internal fun settle(done: () -> Boolean) {
    repeat(200) {
        Device.runStartedServices()
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("not settled: ${TunnelController.state.value}")
}
