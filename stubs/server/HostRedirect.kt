// Stand-in for the network's name resolution: the setting that points the app's fixed https hosts
// (account server, providers feed, diagnostics, moved subscriptions) at StubServers on this
// machine. Every https URL goes to loopback; no request leaves the machine.
package stubs

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The https handler of this JVM. Robolectric loads test classes once per sandbox, but the factory
 * can be set once per JVM: the guard and the ports live in System properties, which the handler
 * reads at call time.
 */
object HostRedirect {
    private const val PORT = "stub.port"

    /** Sends every https URL to `http://127.0.0.1:<port>` with its path and query. */
    fun install(port: Int) {
        System.setProperty(PORT, port.toString())
        synchronized(System::class.java) {
            if (System.getProperty("stub.redirect") != null) return
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
            System.setProperty("stub.redirect", "installed")
        }
    }

    /** Sends [host] to [port] instead (a closed port makes it not answer); null goes back to the stand-in. */
    fun override(host: String, port: Int?) {
        if (port == null) System.clearProperty("$PORT.$host") else System.setProperty("$PORT.$host", port.toString())
    }

    /** Where [url] goes: an https URL to [address] at its host's port; any other URL as it is. */
    fun target(url: URL, address: String = "127.0.0.1"): URL {
        if (url.protocol != "https") return url
        val port = System.getProperty("$PORT.${url.host}") ?: System.getProperty(PORT) ?: error("HostRedirect not installed")
        return URL("http", address, port.toInt(), url.file)
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = target(u).openConnection(Proxy.NO_PROXY)
        override fun openConnection(u: URL, p: Proxy): URLConnection = openConnection(u)
    }
}
