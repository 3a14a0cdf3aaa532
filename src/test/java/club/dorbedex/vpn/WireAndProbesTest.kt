/*
 * Checks how DnsWire builds and reads DNS TXT messages, and the reachability checks of ServerPing
 * and NodeProbe. Expected messages are assembled from small byte helpers, and replies are cut
 * short to show that txtAnswer gives null instead of throwing. The probe tests use real local
 * sockets: one left listening, and one port opened and closed at once so connections to it are
 * expected to fail.
 */
package club.dorbedex.vpn

import club.dorbedex.data.ServerOption
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WireAndProbesTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * A DNS label: one length byte followed by the text.
     */
    private fun label(s: String) = byteArrayOf(s.length.toByte()) + s.toByteArray()

    @Test fun txtQueryEncodesHeaderLabelAndTxtQuestion() {
        val q = DnsWire.txtQuery("probe", 0x1234)
        // The expected query is a 12-byte header starting with the id 0x1234, then the name as one
        // label, a zero end byte and the question fields.
        val expected = bytes(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0) + label("probe") + bytes(0, 0, 16, 0, 1)
        assertArrayEquals(expected, q)
        assertThrows(IllegalArgumentException::class.java) { DnsWire.txtQuery("", 1) }
        // An empty name and a 64-character one are refused; a DNS label holds at most 63 bytes.
        assertThrows(IllegalArgumentException::class.java) { DnsWire.txtQuery("a".repeat(64), 1) }
    }

    /** Response to [question] with an A record (skipped) and a TXT record of two strings. */
    private fun response(rcode: Int = 0): ByteArray {
        val a = bytes(0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1)
        val txt = bytes(0xc0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 7) + label("abc") + label("de")
        return bytes(0x12, 0x34, 0x81, 0x80 or rcode, 0, 1, 0, 2, 0, 0, 0, 0) +
            label("probe") + bytes(0, 0, 16, 0, 1) + a + txt
    }

    @Test fun txtAnswerConcatenatesTxtStrings() {
        // The TXT record's two strings abc and de are joined into abcde, and the A record before
        // it is skipped. An rcode of 3 in the flags gives null.
        assertEquals("abcde", DnsWire.txtAnswer(response()))
        assertNull(DnsWire.txtAnswer(response(rcode = 3)))
        val r = response()
        assertNull(DnsWire.txtAnswer(r.copyOf(r.size - 2)))    // rdata cut short
        assertNull(DnsWire.txtAnswer(r.copyOf(30)))            // cut inside a record header
        // Eleven bytes is less than the 12-byte header.
        assertNull(DnsWire.txtAnswer(r.copyOf(11)))
    }

    @Test fun serverPingItemsAndPingableKinds() {
        val items = ServerPing.items(listOf(
            JSONObject().put("tag", "h").put("server", "h.example").put("server_port", 8443).put("type", "hysteria2"),
            JSONObject().put("tag", "s").put("server", "127.0.0.1").put("server_port", 1080).put("type", "socks"),
            JSONObject().put("tag", "v").put("server", "v.example").put("type", "vless")))
        // The node with no server_port gets 443, hysteria2 becomes hy2 and socks becomes olc. Only
        // the vision node counts as pingable.
        assertEquals(listOf(ServerPing.Item("h", "h.example", 8443, "hy2"), ServerPing.Item("s", "127.0.0.1", 1080, "olc"),
            ServerPing.Item("v", "v.example", 443, "vision")), items)
        assertEquals(listOf(false, false, true), items.map { it.pingable })
    }

    /**
     * Binds a free port and closes it at once, leaving a port expected to refuse connections.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test fun tcpMsMeasuresOpenPortAndNullsClosedOne() {
        ServerSocket(0).use { srv -> assertNotNull(ServerPing.tcpMs("127.0.0.1", srv.localPort)) }
        // The closed port is given a 1 000 ms timeout and must come back as null rather than a
        // time.
        assertNull(ServerPing.tcpMs("127.0.0.1", closedPort(), 1_000))
    }

    @Test fun nodeProbeReportsReachabilityAndSkipsIncompleteServers() {
        ServerSocket(0).use { srv ->
            val r = NodeProbe.probe(listOf(ServerOption("up", "Up", "127.0.0.1", "de", srv.localPort),
                ServerOption("down", "Down", "127.0.0.1", "de", closedPort()),
                ServerOption("noip", "", " ", "de", 443), ServerOption("noport", "", "127.0.0.1", "de", 0)))
            // Servers with a blank host or port 0 are left out of the map entirely, not reported
            // false.
            assertEquals(mapOf("up" to true, "down" to false), r)
        }
    }
}
