package club.dorbedex.vpn

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Пинг кандидат-серверов прямым TCP-коннектом к (server, port), без цепочки sing-box.
 */
object ServerPing {

    /** Список нод → элементы для пинга. */
    fun items(nodes: List<JSONObject>): List<Item> = nodes.map {
        val tag = it.optString("tag"); val srv = it.optString("server"); val port = it.optInt("server_port", 443)
        Item(tag, srv, port, TagParser.classifyTransport(it))
    }

    data class Item(val tag: String, val server: String, val port: Int, val kind: String) {
        // hy2 и olc по TCP не пингуем.
        val pingable get() = kind != "hy2" && kind != "olc"
    }

    /** TCP-ping (server, port); null = недоступен/таймаут; иначе ms. Сокет привязывается к underlying-сети. */
    fun tcpMs(host: String, port: Int, timeoutMs: Int = 3000): Long? = try {
        // use() closes the socket on every path. A timeout, refusal or resolve error all become
        // null.
        Socket().use { s ->
            TunnelController.underlyingNetwork?.let { runCatching { it.bindSocket(s) } }
            val t0 = System.nanoTime()
            // The address is built inside the timed span, so host resolution counts toward the
            // result.
            s.connect(InetSocketAddress(host, port), timeoutMs)
            (System.nanoTime() - t0) / 1_000_000L
        }
    } catch (_: Throwable) { null }
}
