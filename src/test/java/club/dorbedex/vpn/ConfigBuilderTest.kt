/*
 * Builds complete JSON configs from three fixed nodes and reads the result back: two vless
 * outbounds and one socks outbound carrying an `olc` field. The tests cover the proxy selector,
 * the country filter, the LAN inbound, DNS, the direct-route rule and per-app routing. The `build`
 * helper fixes the tolerance at 150 and the package at club.dorbedex. Each test overrides only the
 * defaults it checks.
 */
package club.dorbedex.vpn

import club.dorbedex.data.AppRouting
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigBuilderTest {
    private val nodes = listOf(
        node("Orden-de1", "vless"), node("Orden-nl1-2", "vless"),
        JSONObject("""{"type":"socks","tag":"Zone-OLC","server":"127.0.0.1","server_port":1080,"olc":{"key":"k"}}"""),
    )
    /**
     * Defaults with sharing off, user and password set, no DNS server and no excluded domains;
     * lanDnsExcludeAndProfile shows what each field turns on.
     */
    private val opts = ConfigBuilder.VlessaOptions(false, "vlessa", "pw", null, emptyList())

    private fun node(tag: String, type: String) = JSONObject().put("type", type).put("tag", tag).put("server", "127.0.0.1")

    private fun build(
        o: ConfigBuilder.VlessaOptions = opts, routing: AppRouting = AppRouting("off", emptySet()),
        pick: String = "", profile: String = "other", country: String = "auto",
    ) = JSONObject(ConfigBuilder.build(nodes, o, routing, pick, 150, profile, country, "club.dorbedex"))

    /**
     * Returns null when no outbound has the tag, so the `!!` in the tests fails at once on a
     * missing outbound.
     */
    private fun JSONObject.outbound(tag: String) = getJSONArray("outbounds").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("tag") == tag }
    }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    @Test fun selectorAutoAndPick() {
        val auto = build()
        // With an empty pick the proxy selector defaults to the `auto` group, which lists every
        // node in input order.
        assertEquals("auto", auto.outbound("proxy")!!.getString("default"))
        assertEquals(listOf("Orden-de1", "Orden-nl1-2", "Zone-OLC"), auto.outbound("auto")!!.getJSONArray("outbounds").strings())
        assertEquals(150, auto.outbound("auto")!!.getInt("tolerance"))
        // The OLC marker is the app's own: the core gets a plain socks outbound.
        assertFalse(auto.outbound("Zone-OLC")!!.has("olc"))
        assertEquals("Orden-nl1-2", build(pick = "Orden-nl1-2").outbound("proxy")!!.getString("default"))
        // A pick that names no existing node also falls back to `auto`, instead of pointing the
        // selector at a missing tag.
        assertEquals("auto", build(pick = "gone").outbound("proxy")!!.getString("default"))
        assertEquals("proxy", auto.getJSONObject("route").getString("final"))
    }

    @Test fun countryKeepsOlcAndFallsBackToAll() {
        // Country "de" keeps only the node whose tag carries it, plus the socks node. "fr" matches
        // none, so all three stay.
        assertEquals(listOf("Orden-de1", "Zone-OLC"), build(country = "de").outbound("auto")!!.getJSONArray("outbounds").strings())
        assertEquals(3, build(country = "fr").outbound("auto")!!.getJSONArray("outbounds").length())
    }

    @Test fun lanDnsExcludeAndProfile() {
        val c = build(ConfigBuilder.VlessaOptions(true, "vlessa", "pw", "9.9.9.9", listOf("a.com")), profile = "ru")
        // Index 0 is the tun inbound; the LAN inbound, present only when sharing is on, comes
        // second.
        val lan = c.getJSONArray("inbounds").getJSONObject(1)
        assertEquals(ConfigBuilder.LAN_PORT, lan.getInt("listen_port"))
        assertEquals("""{"username":"vlessa","password":"pw"}""", lan.getJSONArray("users").getJSONObject(0).toString())
        assertEquals("9.9.9.9", c.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("address"))
        val rule = c.getJSONObject("route").getJSONArray("rules").getJSONObject(0)
        // The user's domains come first, followed by the suffixes the "ru" profile adds; all of
        // them share one rule that routes to direct.
        assertEquals(listOf("a.com", "ru", "su", "xn--p1ai"), rule.getJSONArray("domain_suffix").strings())
        assertEquals("direct", rule.getString("outbound"))
        val plain = build()
        assertEquals(1, plain.getJSONArray("inbounds").length())
        // Profile "other" with no excluded domains yields no route rules at all, and DNS falls
        // back to DEFAULT_DNS.
        assertEquals(0, plain.getJSONObject("route").getJSONArray("rules").length())
        assertEquals(ConfigBuilder.DEFAULT_DNS, plain.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("address"))
    }

    @Test fun perAppRouting() {
        val tun = { r: AppRouting -> build(routing = r).getJSONArray("inbounds").getJSONObject(0) }
        assertEquals(listOf("a.b"), tun(AppRouting("include", setOf("a.b"))).getJSONArray("include_package").strings())
        // Exclude mode appends the app's own package to the user's set; include mode does not add
        // it.
        assertEquals(listOf("a.b", "club.dorbedex"), tun(AppRouting("exclude", setOf("a.b"))).getJSONArray("exclude_package").strings())
        val all = tun(AppRouting("all", setOf("a.b")))
        // Mode "all" ignores the given set: there is no include list, and only the app itself is
        // excluded.
        assertNull(all.optJSONArray("include_package"))
        assertEquals(listOf("club.dorbedex"), all.getJSONArray("exclude_package").strings())
    }
}
