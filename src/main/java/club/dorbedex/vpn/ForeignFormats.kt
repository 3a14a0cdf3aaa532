/*
 * Converts imported subscription documents into lists of sing-box proxy outbound JSON objects.
 * JSON input is parsed with org.json and filtered to outbounds whose type is a supported proxy
 * type and whose server is non-blank. YAML input is loaded with SnakeYAML Engine, and each entry
 * of its top-level proxies list is mapped field by field by clashProxy, which builds nested
 * objects through tlsObject and transportObject. An entry that fails a cast, lacks a required
 * field or throws is dropped on its own, so the other entries still convert.
 */
package club.dorbedex.vpn

import org.json.JSONObject
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/**
 * Pure converters for user-imported foreign subscription formats: a sing-box JSON document or a
 * Clash/Mihomo YAML document, turned into sing-box proxy outbound objects.
 *
 * Tolerant: malformed entries are skipped, not thrown. Only routable proxy outbounds convert.
 */
object ForeignFormats {

    /**
     * Outbound types singBox keeps; an outbound of any other type is dropped.
     */
    private val proxyTypes = setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria2")

    /** sing-box JSON outbounds of a proxy type that name a server. */
    fun singBox(json: String): List<JSONObject> {
        // A document without an outbounds array yields an empty list, and array elements that are
        // not objects become null in optJSONObject and are skipped.
        val outbounds = JSONObject(json).optJSONArray("outbounds") ?: return emptyList()
        return (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
            .filter { it.optString("type") in proxyTypes && it.optString("server").isNotBlank() }
    }

    /** Clash/Mihomo YAML → the same proxy objects. */
    @Suppress("UNCHECKED_CAST")
    fun clash(yaml: String): List<JSONObject> {
        // The YAML root must be a mapping; a scalar or sequence document gives an empty list.
        val root = Load(LoadSettings.builder().build()).loadFromString(yaml) as? Map<String, Any?>
            ?: return emptyList()
        val proxies = root["proxies"] as? List<*> ?: return emptyList()
        // runCatching turns the ClassCastException of a non-map entry, or the
        // IllegalArgumentException from transportObject, into null, so only that entry is skipped.
        return proxies.mapNotNull { runCatching { clashProxy(it as Map<String, Any?>) }.getOrNull() }
    }

    /**
     * Any scalar is stringified, so a YAML integer port 443 becomes "443"; missing or blank values
     * give null, which lets required fields end the conversion with a null return.
     */
    private fun Map<String, Any?>.str(k: String) = this[k]?.toString()?.takeIf { it.isNotBlank() }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.map(k: String) = this[k] as? Map<String, Any?>

    /**
     * Name, server and port are checked before anything else, so a port such as "abc" fails
     * toIntOrNull and drops the entry. A null return inside a later put chain abandons the partly
     * built object.
     */
    private fun clashProxy(p: Map<String, Any?>): JSONObject? {
        val tag = p.str("name") ?: return null
        val server = p.str("server") ?: return null
        val port = p.str("port")?.toIntOrNull() ?: return null
        val o = JSONObject().put("tag", tag).put("server", server).put("server_port", port)
        when (p.str("type")) {
            "trojan" -> {
                o.put("type", "trojan").put("password", p.str("password") ?: return null)
                o.put("tls", tlsObject(server, p, p.str("")))
                transportObject(p)?.let { o.put("transport", it) }
            }
            "vless" -> {
                o.put("type", "vless").put("uuid", p.str("uuid") ?: return null)
                p.str("flow")?.let { o.put("flow", it) }
                // TLS is attached when the tls flag is true or when reality-opts exists, because
                // the REALITY keys are written inside the tls object.
                if (p["tls"] == true || p.map("reality-opts") != null) {
                    o.put("tls", tlsObject(server, p, p.str("servername")))
                }
                // flow is not kept alongside a transport
                transportObject(p)?.let {
                    o.put("transport", it)
                    o.remove("flow")
                }
            }
            "ss" -> o.put("type", "shadowsocks")
                .put("method", p.str("cipher") ?: return null)
                .put("password", p.str("password") ?: return null)
            "vmess" -> {
                o.put("type", "vmess").put("uuid", p.str("uuid") ?: return null)
                // A missing or non-numeric alterId falls back to 0.
                o.put("alter_id", p.str("alterId")?.toIntOrNull() ?: 0)
                o.put("security", p.str("cipher") ?: "auto")
                // Unlike vless, vmess gets TLS only from the tls flag, not from reality-opts.
                if (p["tls"] == true) {
                    o.put("tls", tlsObject(server, p, p.str("servername")))
                }
                transportObject(p)?.let { o.put("transport", it) }
            }
            "hysteria2" -> {
                o.put("type", "hysteria2").put("password", p.str("password") ?: return null)
                o.put("tls", tlsObject(server, p, p.str("")))
                if (p.str("") == "salamander") {
                    o.put("", JSONObject().put("type", "salamander")
                        .put("password", p.str("obfs-password") ?: ""))
                }
            }
            else -> return null // unsupported types
        }
        return o
    }

    /** sing-box `tls` object built from a Clash proxy's TLS and REALITY fields. */
    private fun tlsObject(server: String, p: Map<String, Any?>, sni: String?) =
        JSONObject().put("enabled", true).put("server_name", sni ?: server)
            .put("utls", JSONObject().put("enabled", true)
                .put("fingerprint", p.str("client-fingerprint") ?: "firefox"))
            .also { if (p["skip-cert-verify"] == true) it.put("insecure", true) }
            .also { tls -> p.map("reality-opts")?.let { r ->
                tls.put("reality", JSONObject().put("enabled", true)
                    .put("public_key", r["public-key"]?.toString() ?: "")
                    .put("short_id", r["short-id"]?.toString() ?: ""))
            } }

    /** sing-box `transport` object; tcp needs none, unknown networks are rejected. */
    private fun transportObject(p: Map<String, Any?>): JSONObject? = when (p.str("network")) {
        "" -> JSONObject().put("type", "")
            .also { transport ->
                p.map("ws-opts")?.let { opts ->
                    opts["path"]?.toString()?.let { transport.put("path", it) }
                    @Suppress("UNCHECKED_CAST")
                    val host = (opts["headers"] as? Map<String, Any?>)?.get("Host")?.toString()
                    host?.let { transport.put("headers", JSONObject().put("Host", it)) }
                }
            }
        "" -> JSONObject().put("type", "")
            .put("service_name", p.map("")?.get("grpc-service-name")?.toString() ?: "")
        // When the network is tcp or absent, no transport object is built and callers skip the
        // put. Any other unlisted network throws, and clash then drops that proxy.
        null, "tcp" -> null
        else -> throw IllegalArgumentException("unsupported network")
    }
}
