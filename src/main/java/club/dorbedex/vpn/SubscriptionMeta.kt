package club.dorbedex.vpn

import java.net.URI
import java.util.Base64
import org.json.JSONObject

/**
 * Метаданные подписки, отдаваемые панелью заголовками ответа. Всё опционально.
 *
 * Переезд подписки на новый адрес вычисляется по заголовкам ([movedTo]):
 * либо полный новый URL, либо только новый домен при том же пути.
 */
data class SubscriptionMeta(
    val title: String? = null,
    val webUrl: String? = null,
    val supportUrl: String? = null,
    val announce: String? = null,

    // Использование / срок
    val usedBytes: Long = 0,
    val totalBytes: Long = 0,
    val expireEpoch: Long = 0,       // секунды, 0 = бессрочно

    // Update-цепочка: переезд
    val updateHours: Int = 0,
    val newUrl: String? = null,      // полный новый URL подписки
    val newDomain: String? = null,   // только домен — переехать на тот же путь
    val fallbackUrl: String? = null, // запасной URL
    val hideSettings: Boolean = false,   // скрыть настройки

    // Поведенческие флаги
    val hwidRequired: Boolean = false,   // подписка требует HWID
    val expireNotify: Boolean = false,   // показать блок продления, пока подписка скоро истечёт
    val renewUrl: String? = null,        // куда вести кнопку продления

    // Info-баннер — «сообщение/уведомление» конкретно для этой ссылки подписки
    val infoText: String? = null,
    val infoColor: String = "blue",      // red | blue | green
    val infoButtonText: String? = null,
    val infoButtonUrl: String? = null
) {
    /**
     * Показать ли блок продления сейчас: фича включена И подписка истечёт в
     * ближайшие [RENEW_DAYS] дней. 0/бессрочно — никогда. Уже истёкшая — тоже
     * показываем (самый актуальный случай).
     */
    fun renewDue(expire: Long = expireEpoch, nowSec: Long = System.currentTimeMillis() / 1000): Boolean {
        // An expired subscription gives a negative difference, so it still passes. With RENEW_DAYS
        // = 3 the limit is 259200 s, and an expiry 2 days ahead (172800 s) shows the block.
        // Without renewUrl the block is never shown, even when the flag is set.
        return expireNotify && renewUrl != null && expire > 0 && expire - nowSec <= RENEW_DAYS * 86400L
    }

    /**
     * Куда автоматически переехать: [newUrl], иначе [current] с доменом,
     * заменённым на [newDomain]. Только https и только если адрес отличается.
     * null = переезжать некуда, остаёмся на [current].
     */
    fun movedTo(current: String): String? {
        // newUrl takes priority. If it equals current, the result is null and newDomain is never
        // tried.
        val target = newUrl ?: newDomain?.let { domain ->
            runCatching {
                val uri = URI(current)
                // Only the host changes. Scheme, user info, port, path, query and fragment are
                // kept from current. If current cannot be parsed, the result is null and no move
                // happens.
                URI(uri.scheme, uri.userInfo, domain, uri.port, uri.path, uri.query, uri.fragment).toString()
            }.getOrNull()
        }
        // The https check also covers the URL built from newDomain, so an http current never
        // moves. Equality is a plain string comparison.
        return target?.takeIf { it.startsWith("https://") && it != current }
    }

    /**
     * These keys must match the ones fromJson reads. Null fields are left out, and fromJson turns
     * missing or blank strings back into null.
     */
    fun toJson(): String = JSONObject().apply {
        title?.let { put("title", it) }; webUrl?.let { put("web", it) }; supportUrl?.let { put("support", it) }
        announce?.let { put("announce", it) }
        put("used", usedBytes); put("total", totalBytes); put("expire", expireEpoch); put("upd", updateHours)
        newUrl?.let { put("newUrl", it) }; newDomain?.let { put("newDomain", it) }; fallbackUrl?.let { put("fallback", it) }
        put("hide", hideSettings)
        put("hwid", hwidRequired); put("expNotify", expireNotify); renewUrl?.let { put("renew", it) }
        infoText?.let { put("info", it) }; put("infoColor", infoColor)
        infoButtonText?.let { put("infoBtn", it) }; infoButtonUrl?.let { put("infoUrl", it) }
    }.toString()

    companion object {
        /** За сколько дней до истечения показывать блок продления. */
        const val RENEW_DAYS = 3

        // Malformed JSON gives null instead of throwing. Blank input returns null from fromJson
        // directly.
        fun fromJson(s: String): SubscriptionMeta? = runCatching {
            if (s.isBlank()) return null
            val j = JSONObject(s)
            // infoColor is not checked against red, blue or green here. Only fromHeaders restricts
            // it.
            SubscriptionMeta(
                title = j.optString("title").ifBlank { null },
                webUrl = j.optString("web").ifBlank { null },
                supportUrl = j.optString("support").ifBlank { null },
                announce = j.optString("announce").ifBlank { null },
                usedBytes = j.optLong("used", 0),
                totalBytes = j.optLong("total", 0),
                expireEpoch = j.optLong("expire", 0),
                updateHours = j.optInt("upd", 0),
                newUrl = j.optString("newUrl").ifBlank { null },
                newDomain = j.optString("newDomain").ifBlank { null },
                fallbackUrl = j.optString("fallback").ifBlank { null },
                hideSettings = j.optBoolean("hide", false),
                hwidRequired = j.optBoolean("hwid", false),
                expireNotify = j.optBoolean("expNotify", false),
                renewUrl = j.optString("renew").ifBlank { null },
                infoText = j.optString("info").ifBlank { null },
                infoColor = j.optString("infoColor", "blue"),
                infoButtonText = j.optString("infoBtn").ifBlank { null },
                infoButtonUrl = j.optString("infoUrl").ifBlank { null }
            )
        }.getOrNull()

        // Only "1" or "true" in any case counts, and null is false.
        private fun flag(v: String?) = v?.trim()?.lowercase() in setOf("1", "true")
        private fun httpsOnly(v: String) = v.trim().takeIf { it.startsWith("https://") }

        /** title/announce/infoText могут прийти plain-текстом или `base64:<...>`. */
        private fun text(v: String): String? {
            val t = v.trim()
            val out = if (t.startsWith("base64:")) {
                runCatching {
                    // Invalid base64 gives null, so the field is dropped rather than shown raw.
                    // This uses the basic alphabet, not URL-safe.
                    String(Base64.getDecoder().decode(t.removePrefix("base64:").trim()), Charsets.UTF_8)
                }.getOrNull()
            } else t
            // A value that is blank after decoding counts as absent.
            return out?.trim()?.takeIf { it.isNotBlank() }
        }

        /**
         * Разобрать заголовки ответа. Ключи — в любом регистре.
         */
        fun fromHeaders(raw: Map<String, String>): SubscriptionMeta {
            // Keys that differ only in case collapse into one, and the later entry wins.
            val hl = raw.mapKeys { it.key.lowercase() }
            fun h(k: String) = hl[k]

            // subscription-userinfo: "upload=...;download=...;total=...;expire=..."
            val info = h("subscription-userinfo").orEmpty()
            // Parts with no '=' or with a non-numeric value are dropped, and a repeated key keeps
            // its last value. "upload=10;download=20;total=100" gives used 30 and total 100.
            val kv = info.split(';').mapNotNull {
                val k = it.substringBefore('=').trim(); val v = it.substringAfter('=', "").trim().toLongOrNull()
                if (k.isEmpty() || v == null) null else k to v
            }.toMap()

            // Text limits count UTF-16 chars. newDomain allows only letters, digits, dots and
            // hyphens, 3 to 253 chars, so it cannot carry a port or path.
            return SubscriptionMeta(
                title = h("profile-title")?.let(::text)?.take(40),
                webUrl = h("profile-web-page-url")?.let(::httpsOnly),
                supportUrl = h("support-url")?.let(::httpsOnly),
                announce = h("announce")?.let(::text)?.take(400),
                usedBytes = (kv["upload"] ?: 0) + (kv["download"] ?: 0),
                totalBytes = kv["total"] ?: 0,
                expireEpoch = kv["expire"] ?: 0,
                updateHours = h("profile-update-interval")?.trim()?.toIntOrNull() ?: 0,
                newUrl = h("new-url")?.let(::httpsOnly),
                newDomain = h("new-domain")?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9.-]{3,253}")) },
                fallbackUrl = h("fallback-url")?.let(::httpsOnly),
                hideSettings = flag(h("hide-settings")),
                hwidRequired = flag(h("subscription-always-hwid-enable")),
                expireNotify = flag(h("sub-expire")) || flag(h("notification-subs-expire")),
                renewUrl = h("sub-expire-button-link")?.let(::httpsOnly),
                infoText = h("sub-info-text")?.let(::text)?.take(200),
                infoColor = h("sub-info-color")?.trim()?.lowercase()?.takeIf { it in setOf("red", "blue", "green") } ?: "blue",
                infoButtonText = h("sub-info-button-text")?.let(::text)?.take(25),
                infoButtonUrl = h("sub-info-button-link")?.let(::httpsOnly)
            )
        }

        /**
         * Из тех же заголовков, но сохранённых в JSONObject.
         */
        fun fromJsonHeaders(o: JSONObject): SubscriptionMeta = fromHeaders(
            buildMap { o.keys().forEach { put(it, o.optString(it)) } }
        )

        /**
         * Server-directives: строки вида `#key: value` в теле подписки —
         * отдельно от заголовков.
         */
        fun directives(text: String): Map<String, String> =
            text.lineSequence().map { it.trim() }
                .filter { it.startsWith("#") && it.contains(':') }
                .mapNotNull { line ->
                    val key = line.removePrefix("#").substringBefore(':').trim().lowercase()
                    // The key is lowercased and must be [a-z0-9-]+. The value is everything after
                    // the first colon, and a repeated key keeps its last value.
                    if (key.isEmpty() || !key.matches(Regex("[a-z0-9-]+"))) null else key to line.substringAfter(':').trim()
                }.toMap()
    }
}
