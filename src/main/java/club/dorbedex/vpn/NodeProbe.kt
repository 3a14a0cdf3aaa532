package club.dorbedex.vpn

import club.dorbedex.data.ServerOption
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Reachability of each node through a plain TCP connect to its address and port — no SOCKS,
 * no VPN.
 */
object NodeProbe {

    /** Probe every server with a 3 s connect timeout each, on the caller's thread (call from IO). */
    fun probe(servers: List<ServerOption>): Map<String, Boolean> =
        HashMap<String, Boolean>().apply {
            for (s in servers) {
                if (s.ip.isBlank() || s.port <= 0) continue
                put(s.id, runCatching {
                    Socket().use { it.connect(InetSocketAddress(s.ip, s.port), 3_000) }
                    true
                }.getOrDefault(false))
            }
        }
}
