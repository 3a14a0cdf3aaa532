/*
 * Gets a node id from an outbound tag, maps a relay id to the node it relays to, and labels a JSON
 * outbound entry by transport kind. The three functions share no state and can be called in any
 * order.
 */
package club.dorbedex.vpn

import org.json.JSONObject

object TagParser {

    fun nodeIdFromTag(tag: String): String? {
        if (tag.isBlank()) return null
        val withoutBrand = tag.removePrefix("Orden-")
        // CDN entries do not belong to a single node
        if (withoutBrand == "CDN") return null
        // Order matters here: the numeric tail goes before "-B", so "Orden-HY2-de1-B-3" becomes
        // "de1-B-3", then "de1-B", then "de1".
        val stripped = withoutBrand
            .removePrefix("HY2-")
            .replace(Regex("-\\d+$"), "")
            .removeSuffix("-B")
            .removeSuffix("-XHTTP")
        // This catches tags such as "HY2-CDN" that reduce to "CDN" only after stripping.
        if (stripped == "CDN") return null
        return stripped.takeIf { it.isNotBlank() }
    }

    fun relayTargetNode(id: String): String {
        for (suffix in listOf("ru", "rv")) {
            // The length check keeps a bare "ru" from becoming empty. Only the first matching
            // suffix is dropped, so "de1ru" gives "de1".
            if (id.length > suffix.length && id.endsWith(suffix)) return id.dropLast(suffix.length)
        }
        return id
    }

    fun classifyTransport(node: JSONObject): String {
        val type = node.optString("type")
        val tag = node.optString("tag")
        val tr = node.optJSONObject("transport")
        val tType = tr?.optString("type").orEmpty()
        // Branch order decides ties: xhttp and grpc win over the generic transport case. The "-B"
        // tag test only applies to vless entries with no transport type.
        return when {
            type == "hysteria2"           -> "hy2"
            type == "socks"               -> "olc"
            type == "vless" && tType == "xhttp" -> "xhttp"
            type == "vless" && tType == "grpc" -> "grpc"
            type == "vless" && tType.isNotEmpty() -> "ws"
            type == "vless" && (tag.endsWith("-B") || tag.contains("-B-")) -> "backup"
            type == "vless"               -> "vision"
            else -> "unknown"
        }
    }
}
