/*
 * Feeds ForeignFormats small JSON and YAML subscription texts and checks the outbound JSON objects
 * it returns. singBox filters an existing outbounds array. clash turns each entry under `proxies:`
 * into an object with type, server_port, credentials and, where needed, a tls block. Broken
 * entries are skipped one by one instead of failing the whole input.
 */
package club.dorbedex.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForeignFormatsTest {
    @Test fun singBoxKeepsProxyOutboundsThatNameAServer() {
        // Kept are the vless and hysteria2 entries that name a server. Dropped are the direct
        // entry without a server, the vmess entry whose server is blank, and the bare number 3.
        val json = """{"outbounds":[{"type":"vless","tag":"a","server":"h1"},{"type":"direct","tag":"d"},
            {"type":"vmess","tag":"nos","server":" "},3,{"type":"hysteria2","tag":"b","server":"h2"}]}"""
        assertEquals(listOf("a", "b"), ForeignFormats.singBox(json).map { it.getString("tag") })
        // Input without an outbounds key gives an empty list rather than an error.
        assertTrue(ForeignFormats.singBox("{}").isEmpty())
    }

    /**
     * single() throws unless exactly one object comes back, so a skipped entry fails the test
     * here.
     */
    private fun one(proxy: String): JSONObject = ForeignFormats.clash("proxies:\n$proxy").single()

    @Test fun clashTrojanGetsTlsOnItsServer() {
        // Trojan gets tls without any tls key: server_name comes from server and the fingerprint
        // defaults to firefox. skip-cert-verify becomes insecure, and no transport is added.
        val o = one("  - {name: t, type: trojan, server: t.example, port: 443, password: pw, skip-cert-verify: true}")
        assertEquals("trojan", o.getString("type")); assertEquals("pw", o.getString("password"))
        assertEquals(443, o.getInt("server_port"))
        val tls = o.getJSONObject("tls")
        assertEquals("t.example", tls.getString("server_name"))
        assertEquals("firefox", tls.getJSONObject("utls").getString("fingerprint"))
        assertTrue(tls.getBoolean("insecure")); assertFalse(o.has("transport"))
    }

    @Test fun clashVlessTlsFlowAndReality() {
        val tls = one("  - {name: v, type: vless, server: v.example, port: 8443, uuid: u1, flow: xtls-rprx-vision," +
            " tls: true, servername: sni.example, client-fingerprint: chrome, network: tcp}")
        assertEquals("u1", tls.getString("uuid")); assertEquals("xtls-rprx-vision", tls.getString("flow"))
        assertEquals("sni.example", tls.getJSONObject("tls").getString("server_name"))
        assertEquals("chrome", tls.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        assertFalse(tls.getJSONObject("tls").has("insecure"))

        // reality-opts alone is enough to create tls.reality, enabled, with its keys renamed to
        // underscore form.
        val r = one("  - {name: r, type: vless, server: r.example, port: 443, uuid: u2," +
            " reality-opts: {public-key: PK, short-id: ab}}").getJSONObject("tls").getJSONObject("reality")
        assertTrue(r.getBoolean("enabled")); assertEquals("PK", r.getString("public_key")); assertEquals("ab", r.getString("short_id"))

        // A vless entry with neither tls nor reality-opts gets no tls block.
        assertFalse(one("  - {name: p, type: vless, server: p.example, port: 1, uuid: u3}").has("tls"))
    }

    @Test fun clashShadowsocksVmessAndHysteria2() {
        // Type ss is renamed shadowsocks and cipher becomes method; no tls is added.
        val ss = one("  - {name: s, type: ss, server: s.example, port: 8388, cipher: aes-256-gcm, password: pw}")
        assertEquals("shadowsocks", ss.getString("type")); assertEquals("aes-256-gcm", ss.getString("method"))
        assertFalse(ss.has("tls"))

        // alterId becomes alter_id, security defaults to auto, and tls: true takes server_name
        // from server.
        val vm = one("  - {name: m, type: vmess, server: m.example, port: 443, uuid: u, alterId: 2, tls: true}")
        assertEquals(2, vm.getInt("alter_id")); assertEquals("auto", vm.getString("security"))
        assertEquals("m.example", vm.getJSONObject("tls").getString("server_name"))

        // hysteria2 gets tls from its server even though the entry has no tls key.
        val hy = one("  - {name: h, type: hysteria2, server: h.example, port: 443, password: pw}")
        assertEquals("hysteria2", hy.getString("type"))
        assertEquals("h.example", hy.getJSONObject("tls").getString("server_name"))
    }

    @Test fun clashSkipsBrokenEntriesAndUnsupportedNetworks() {
        // Only "ok" survives. The others lack a name, have a non-numeric port, are vless without
        // uuid, are trojan without password, use the unsupported type http, or name an unknown
        // network, and the last is a bare string.
        val yaml = """
            proxies:
              - {name: ok, type: ss, server: s, port: 1, cipher: c, password: p}
              - {type: ss, server: s, port: 1, cipher: c, password: p}
              - {name: noport, type: ss, server: s, port: x, cipher: c, password: p}
              - {name: nouuid, type: vless, server: s, port: 1}
              - {name: nopass, type: trojan, server: s, port: 1}
              - {name: other, type: http, server: s, port: 1}
              - {name: net, type: vless, server: s, port: 1, uuid: u, network: carrier-pigeon}
              - just a string
        """.trimIndent()
        assertEquals(listOf("ok"), ForeignFormats.clash(yaml).map { it.getString("tag") })
        // A top-level list, or a map without proxies, both give an empty result.
        assertTrue(ForeignFormats.clash("- a\n- b").isEmpty())
        assertTrue(ForeignFormats.clash("name: x").isEmpty())
    }
}
