/*
 * Checks that SubscriptionLoader.load turns subscription text into outbound JSON objects. The text
 * can be share links, plain or wrapped whole in Base64, a JSON outbounds list or a YAML proxies
 * list, and blank or unrecognised text should give an empty list. Each test hands load a whole
 * text and reads fields of the returned objects by name, using TagParser.classifyTransport to
 * check which transport a node got.
 */
package club.dorbedex.vpn

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionLoaderTest {
    /**
     * Five of these lines are usable links. The comment line, the vless link with no host or port
     * and the vmess line are expected to be dropped, so exactly five nodes come back in input
     * order.
     */
    private val links = """
        vless://id-1@10.0.0.1:8443?security=reality&sni=s.example&pbk=PK&sid=ab&fp=chrome&flow=xtls-rprx-vision#Node%20One
        vless://id-2@10.0.0.2?type=ws&path=%2Fws&host=h.example&security=tls&flow=x#Two
        trojan://pw@10.0.0.3:443?type=grpc&serviceName=svc#Three
        hy2://pw@10.0.0.4:8443#Four
        ss://${Base64.getEncoder().encodeToString("aes-128-gcm:secret".toByteArray())}@10.0.0.5:8388#Five
        # a comment
        vless://no-port-or-host
        vmess://not-a-share-link
    """.trimIndent()

    @Test fun shareLinksPlainAndBase64() {
        val nodes = SubscriptionLoader.load(links)
        assertEquals(listOf("Node One", "Two", "Three", "Four", "Five"), nodes.map { it.getString("tag") })
        // Destructuring a List into five values throws if fewer than five nodes came back, before
        // any field is checked.
        val (one, two, three, four, five) = nodes
        assertEquals(8443, one.getInt("server_port"))
        assertEquals("xtls-rprx-vision", one.getString("flow"))
        assertEquals("PK", one.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        assertEquals("s.example", one.getJSONObject("tls").getString("server_name"))
        // A transport drops the flow, and a link without a port takes 443.
        assertEquals("ws", TagParser.classifyTransport(two))
        assertTrue(!two.has("flow") && two.getInt("server_port") == 443)
        assertEquals("h.example", two.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        assertEquals("svc", three.getJSONObject("transport").getString("service_name"))
        assertEquals("hy2", TagParser.classifyTransport(four))
        // The ss user part is Base64 of method:password, and it is expected to be split at the
        // colon into the method and password fields.
        assertEquals("aes-128-gcm" to "secret", five.getString("method") to five.getString("password"))
        // The same text encoded whole as Base64 must still yield five nodes, so load has to unwrap
        // the body before it reads the links.
        assertEquals(5, SubscriptionLoader.load(Base64.getEncoder().encodeToString(links.toByteArray())).size)
    }

    @Test fun jsonKeepsOlcSocksNodesYamlAndJunk() {
        val json = """{"outbounds":[{"type":"vless","tag":"v","server":"a","server_port":1},
            {"type":"socks","tag":"olc","server":"127.0.0.1","server_port":1080,"olc":{"key":"k"}},
            {"type":"socks","tag":"plain","server":"127.0.0.1","server_port":1081},{"type":"direct","tag":"d"}]}"""
        // Of the four outbounds only the vless one and the socks one carrying an olc object are
        // kept; the plain socks outbound and the direct one are dropped.
        assertEquals(listOf("v", "olc"), SubscriptionLoader.load(json).map { it.getString("tag") })
        val yaml = "proxies:\n  - {name: c, type: ss, server: s, port: 1, cipher: m, password: p}\n"
        assertEquals("c", SubscriptionLoader.load(yaml).single().getString("tag"))
        // Whitespace-only text and words with no links give an empty list, not an exception.
        assertEquals(0, SubscriptionLoader.load("  ").size)
        assertEquals(0, SubscriptionLoader.load("just some words").size)
    }
}
