// Stand-in for every server the app talks to: the account server, the subscription server, the
// providers feed and the diagnostics endpoints (trace, download). One in-process HTTP server,
// routed by path, on 127.0.0.1 and 127.0.0.2; HostRedirect points the app's https hosts at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import kotlin.concurrent.thread

/**
 * The stand-in servers. Bodies come from stubs/server/data/ (read from the project root, where
 * Maven runs), with the node ports and the expiry filled in. The vless nodes point at small TCP
 * listeners that accept, so a TCP ping answers; [closedPort] has none.
 */
class StubServers {
    private val servers = mutableListOf<HttpServer>()
    private val listeners = mutableListOf<ServerSocket>()

    /** The HTTP port, the same on 127.0.0.1 and 127.0.0.2. */
    var port = 0
        private set

    /** A port nothing listens on: the node there shows no ping answer. */
    var closedPort = 0
        private set

    /** The free port of beta's OLC node. */
    var olcPort = 0
        private set

    /** `http://127.0.0.1:<port>`, what `{stub}` stands for in the start's steps. */
    val base: String get() = "http://127.0.0.1:$port"

    /** Binds the listeners and both HTTP servers on a free port and starts them. */
    fun start(): StubServers {
        repeat(2) {
            val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            listeners += s
            // Accept and hang up: enough for a TCP connect to count as an answer.
            thread(isDaemon = true, name = "stub-node-${s.localPort}") {
                while (!s.isClosed) runCatching { s.accept().close() }
            }
        }
        closedPort = freePort()
        olcPort = freePort()
        // 127.0.0.2 must take the port picked for 127.0.0.1; try again when it is taken there.
        while (servers.isEmpty()) {
            val one = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val two = runCatching { HttpServer.create(InetSocketAddress("127.0.0.2", one.address.port), 0) }.getOrNull()
            if (two == null) one.stop(0) else servers += listOf(one, two)
        }
        port = servers[0].address.port
        servers.forEach { it.createContext("/", ::handle); it.start() }
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
        listeners.forEach { it.close() }
        listeners.clear()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun handle(x: HttpExchange) = try {
        when (x.requestURI.path) {
            // Refuses every code as unknown: no code can be redeemed here.
            "/api/redeem" -> send(x, 404, """{"error":"not_found"}""")
            "/api/version" -> send(x, 200, data("version.json"))
            "/api/health" -> send(x, 204, "")
            "/vlessa/providers.json" -> send(x, 200, data("providers.json"))
            "/sub/alpha" -> send(x, 200, alpha(), alphaHeaders())
            "/sub/beta" -> send(x, 200, fill(data("beta.json")), mapOf("profile-title" to "Beta"))
            "/sub/empty" -> send(x, 200, data("empty.json"))
            "/sub/fail" -> send(x, 500, "")
            "/sub/moved" -> send(x, 200, alpha(),
                mapOf("profile-title" to "Moved", "new-url" to "https://sub.example/sub/beta"))
            "/cdn-cgi/trace" -> send(x, 200, "fl=stub\nh=${x.requestHeaders.getFirst("Host")}\n" +
                "ip=${x.localAddress.address.hostAddress}\nvisit_scheme=http\nloc=ZZ\n")
            "/__down" -> {
                val n = Regex("bytes=(\\d+)").find(x.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLong() ?: 0L
                x.sendResponseHeaders(200, if (n == 0L) -1 else n)
                val chunk = ByteArray(8192)
                var left = n
                while (left > 0) {
                    val k = minOf(left, chunk.size.toLong()).toInt()
                    x.responseBody.write(chunk, 0, k)
                    left -= k
                }
            }
            else -> send(x, 404, "")
        }
    } finally {
        x.close()
    }

    private fun send(x: HttpExchange, status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        val bytes = body.toByteArray(Charsets.UTF_8)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun data(name: String) = File("stubs/server/data", name).readText()

    private fun fill(template: String) = template.replace("{node1}", "${listeners[0].localPort}")
        .replace("{node2}", "${listeners[1].localPort}").replace("{closed}", "$closedPort")
        .replace("{olc}", "$olcPort")

    /** A base64 list of share links, as panels serve them. */
    private fun alpha() = Base64.getEncoder().encodeToString(fill(data("alpha.txt")).toByteArray())

    private fun alphaHeaders() = mapOf(
        "profile-title" to "Alpha",
        "subscription-userinfo" to "upload=1073741824; download=4294967296; total=53687091200; " +
            "expire=${System.currentTimeMillis() / 1000 + 2 * 86400}",
        "announce" to "Maintenance on Sunday night",
        "profile-web-page-url" to "https://alpha.example/",
        "support-url" to "https://alpha.example/support",
        "sub-expire" to "1",
        "sub-expire-button-link" to "https://alpha.example/renew",
        "sub-info-text" to "New servers added",
        "sub-info-color" to "green",
        "sub-info-button-text" to "See list",
        "sub-info-button-link" to "https://alpha.example/servers",
    )
}
