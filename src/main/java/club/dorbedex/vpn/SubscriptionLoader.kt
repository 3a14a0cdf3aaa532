package club.dorbedex.vpn

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONObject

/**
 * The nodes of a stored config or subscription body, as sing-box outbound objects: a sing-box
 * JSON document (its proxy outbounds through [ForeignFormats], plus the socks outbounds that carry
 * the app's own OLC nodes), a Clash YAML document, or a list of share links, plain or base64.
 * Broken entries are skipped.
 */
object SubscriptionLoader {

    fun load(body: String): List<JSONObject> {
        val text = body.trim()
        if (text.isEmpty()) return emptyList()
        if (text.startsWith("{")) return ForeignFormats.singBox(text) + olcNodes(text)
        if ("proxies:" in text) return ForeignFormats.clash(text)
        val plain = if ("://" in text) text else decodeBase64(text) ?: return emptyList()
        return plain.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { runCatching { shareLink(it) }.getOrNull() }.toList()
    }

    /** Socks outbounds with an "olc" object: the nodes that OlcBridge serves on their port. */
    private fun olcNodes(json: String): List<JSONObject> {
        val outbounds = JSONObject(json).optJSONArray("outbounds") ?: return emptyList()
        return (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
            .filter { it.optString("type") == "socks" && it.optJSONObject("olc") != null && it.has("server_port") }
    }

    private fun decodeBase64(s: String): String? = runCatching {
        val compact = s.filterNot { it.isWhitespace() }
        val bytes = if (compact.contains('-') || compact.contains('_')) Base64.getUrlDecoder().decode(compact.trimEnd('='))
        else Base64.getDecoder().decode(compact.padEnd((compact.length + 3) / 4 * 4, '='))
        String(bytes, Charsets.UTF_8)
    }.getOrNull()

    private fun shareLink(link: String): JSONObject? {
        val uri = URI(link)
        val tag = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }?.ifBlank { null } ?: uri.host
        val q = query(uri.rawQuery)
        val o = JSONObject().put("tag", tag).put("server", uri.host ?: return null)
            .put("server_port", if (uri.port > 0) uri.port else 443)
        val user = uri.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") } ?: return null
        when (uri.scheme) {
            "vless" -> {
                o.put("type", "vless").put("uuid", user)
                q["flow"]?.let { o.put("flow", it) }
                tls(o, uri.host, q)
                transport(q)?.let { o.put("transport", it); o.remove("flow") }
            }
            "trojan" -> {
                o.put("type", "trojan").put("password", user)
                tls(o, uri.host, q + ("security" to (q["security"] ?: "tls")))
                transport(q)?.let { o.put("transport", it) }
            }
            "hy2", "hysteria2" -> {
                o.put("type", "hysteria2").put("password", user)
                tls(o, uri.host, q + ("security" to "tls"))
            }
            "ss" -> {
                val plainUser = if (':' in user) user else decodeBase64(user) ?: return null
                o.put("type", "shadowsocks").put("method", plainUser.substringBefore(':'))
                    .put("password", plainUser.substringAfter(':'))
            }
            else -> return null
        }
        return o
    }

    private fun tls(o: JSONObject, host: String, q: Map<String, String>) {
        val security = q["security"] ?: return
        if (security != "tls" && security != "reality") return
        val tls = JSONObject().put("enabled", true).put("server_name", q["sni"] ?: host)
        q["fp"]?.let { tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it)) }
        if (q["insecure"] == "1") tls.put("insecure", true)
        if (security == "reality") {
            tls.put("reality", JSONObject().put("enabled", true).put("public_key", q["pbk"].orEmpty())
                .put("short_id", q["sid"].orEmpty()))
        }
        o.put("tls", tls)
    }

    private fun transport(q: Map<String, String>): JSONObject? = when (val type = q["type"]) {
        null, "tcp" -> null
        "ws" -> JSONObject().put("type", "ws").put("path", q["path"] ?: "/")
            .apply { q["host"]?.let { put("headers", JSONObject().put("Host", it)) } }
        "grpc" -> JSONObject().put("type", "grpc").put("service_name", q["serviceName"].orEmpty())
        "xhttp" -> JSONObject().put("type", "xhttp").put("path", q["path"] ?: "/")
        else -> JSONObject().put("type", type)
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}
