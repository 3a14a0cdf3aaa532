package club.dorbedex.vpn

import club.dorbedex.data.AppRouting
import org.json.JSONArray
import org.json.JSONObject

/** Turns the stored nodes and the settings into the core's config. */
object ConfigBuilder {

    /** The user's settings for the config: LAN sharing with its login, DNS and the excluded hosts. */
    data class VlessaOptions(
        val allowLan: Boolean,
        val inboundUsername: String,
        val inboundPassword: String,
        val dns: String?,
        val excludedHosts: List<String>,
    )

    const val LAN_PORT = 2080
    const val DEFAULT_DNS = "1.1.1.1"
    private const val PROXY = "proxy"
    private const val AUTO = "auto"

    /** Domain suffixes that go direct for each location profile. */
    private val localSuffixes = mapOf("ru" to listOf("ru", "su", "xn--p1ai"), "cn" to listOf("cn"))

    /**
     * The config for [nodes]: a selector on [pick] (or the urltest group "auto" with [tolerance]),
     * the tun inbound limited by [routing], a LAN inbound when asked, DNS, and direct rules for the
     * excluded hosts and the [profile]'s local domains. [country] narrows the nodes to that exit
     * country when any node serves it; OLC nodes always stay.
     */
    fun build(
        nodes: List<JSONObject>,
        opts: VlessaOptions,
        routing: AppRouting,
        pick: String,
        tolerance: Int,
        profile: String,
        country: String,
        selfPackage: String,
    ): String {
        val inCountry = if (country == "auto") nodes else nodes.filter {
            TagParser.nodeIdFromTag(it.optString("tag"))?.startsWith(country) == true
        }
        val used = OlcOrder.keepOlc(nodes, inCountry.ifEmpty { nodes })
        val outbounds = JSONArray()
        val tags = used.map { it.optString("tag") }
        outbounds.put(JSONObject().put("type", "selector").put("tag", PROXY)
            .put("outbounds", JSONArray(listOf(AUTO) + tags))
            .put("default", if (pick in tags) pick else AUTO))
        outbounds.put(JSONObject().put("type", "urltest").put("tag", AUTO)
            .put("outbounds", JSONArray(tags)).put("tolerance", tolerance))
        used.forEach { outbounds.put(JSONObject(it.toString()).apply { remove("olc") }) }
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))

        val tun = JSONObject().put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray(listOf("172.19.0.1/30"))).put("stack", "mixed")
        when (routing.mode) {
            "include" -> tun.put("include_package", JSONArray(routing.packages.sorted()))
            "exclude" -> tun.put("exclude_package", JSONArray((routing.packages + selfPackage).sorted()))
            else -> tun.put("exclude_package", JSONArray(listOf(selfPackage)))
        }
        val inbounds = JSONArray().put(tun)
        if (opts.allowLan) {
            inbounds.put(JSONObject().put("type", "mixed").put("tag", "lan-in")
                .put("listen", "0.0.0.0").put("listen_port", LAN_PORT)
                .put("users", JSONArray().put(JSONObject()
                    .put("username", opts.inboundUsername).put("password", opts.inboundPassword))))
        }

        val direct = opts.excludedHosts + localSuffixes[profile].orEmpty()
        val rules = JSONArray()
        if (direct.isNotEmpty()) rules.put(JSONObject().put("domain_suffix", JSONArray(direct)).put("outbound", "direct"))
        val dns = JSONObject().put("servers", JSONArray()
            .put(JSONObject().put("tag", "remote").put("address", opts.dns ?: DEFAULT_DNS).put("detour", PROXY))
            .put(JSONObject().put("tag", "local").put("address", "local").put("detour", "direct")))
        if (direct.isNotEmpty()) dns.put("rules", JSONArray().put(JSONObject()
            .put("domain_suffix", JSONArray(direct)).put("server", "local")))

        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", dns)
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("rules", rules).put("final", PROXY).put("auto_detect_interface", true))
            .toString()
    }
}
