package club.dorbedex.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Приложения-поставщики VPN. Список берётся из фида providers.json.
 * Имена в фиде — брендовые, их не переводим.
 */
object Providers {
    const val URL = "https://providers-feed.example/vlessa/providers.json"

    data class Item(val name: String, val description: String, val url: String)

    /** Разбор тела {"providers":[{name, ru, en, url}]}. Пустой список при кривом JSON. */
    fun parse(json: String, lang: String): List<Item> = runCatching {
        /**
         * A missing "providers" array gives an empty list, and any parse exception also ends in
         * the empty default.
         */
        val arr = JSONObject(json).optJSONArray("providers") ?: return@runCatching emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name").trim().take(40)
                val url = o.optString("url").trim()
                // A bad entry is skipped on its own, so one nameless or non-https item does not
                // drop the rest.
                if (name.isEmpty() || !url.startsWith("https://")) continue
                val ru = o.optString("ru").trim()
                val en = o.optString("en").trim()
                // For "ru" the Russian text is used even when blank. Any other lang falls back to
                // ru only when en is blank.
                val desc = if (lang == "ru") ru else en.ifEmpty { ru }
                add(Item(name, desc.take(200), url))
            }
        }
    }.getOrDefault(emptyList())

    /** Контакт для предложений, если поле "contact" — валидный email. */
    fun contact(json: String): String? = runCatching {
        val c = JSONObject(json).optString("contact").trim()
        c.takeIf { it.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$")) }
    }.getOrNull()
}
