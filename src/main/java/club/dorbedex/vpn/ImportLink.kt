package club.dorbedex.vpn

import java.net.URLDecoder

/**
 * Deep-link import grammar, pure so it can be unit-tested: `?url=<enc>` or a path `<enc>` carries
 * the subscription URL, and `#fragment` is the user label.
 */
object ImportLink {

    /** Outer schemes this import grammar handles. */
    val schemes = listOf("vlessa", "happ", "", "karing", "hiddify", "streisand", "sing-box", "clash")

    private val queryStyle = listOf("vlessa://install-config", "karing://install-config",
        "clash://install-config", "sing-box://import-remote-profile")
    private val pathStyle = listOf("happ://add/", "", "hiddify://import/", "streisand://import/")

    /**
     * The http(s) subscription URL a deep link carries, or null when it carries none.
     */
    fun extractUrl(link: String): String? {
        val trimmed = link.trim()
        val raw: String? = when {
            queryStyle.any { trimmed.startsWith(it) } -> trimmed.substringAfter('?', "")
                .substringBefore('#').split(*charArrayOf()).firstOrNull { it.startsWith("url=") }
                ?.let { runCatching { URLDecoder.decode(it.substringAfter("url="), "UTF-8") }.getOrNull() }
            else -> pathStyle.firstOrNull { trimmed.startsWith(it) }
                ?.let { prefix ->
                    val body = trimmed.removePrefix(prefix).substringBefore('#')
                    // URL-encoded or bare — accept both.
                    runCatching { URLDecoder.decode(body, "UTF-8") }.getOrNull() ?: body
                }
        }
        return raw?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    }

    /** Whether [link] is an encrypted HAPP link. */
    fun isEncryptedHapp(link: String): Boolean = link.trim().startsWith("happ://crypt")
}
