package club.dorbedex.data

import club.dorbedex.vpn.SubscriptionMeta
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's subscription store, serialized into one JSON array blob that round-trips through
 * [encode]/[decode].
 */
object VlessaSubs {

    data class Entry(
        /** Stable id (hex of the source string's hash, or of the body's when the source is blank). */
        val id: String,
        /** Where the subscription came from. */
        val source: String,
        /** The profile body to merge. */
        val body: String,
        /** Metadata returned with [body], if any. */
        val meta: SubscriptionMeta? = null,
        /** When [body] was last fetched, epoch millis (0 if never). */
        val fetchedAt: Long = 0L,
    ) {
        /** A short, readable label: the meta title, else the source with scheme, path and query stripped. */
        val name: String
            get() = meta?.title
                ?: source.substringAfter("://").substringBefore('/').substringBefore('?')
    }

    /** Stable id: hex of the source's hash, or of the body's when the source is blank. */
    fun idFor(source: String, body: String): String {
        // A source of only whitespace counts as blank, so such entries are keyed by their body
        // instead.
        val key = if (!source.isBlank()) source else body
        // The hex is unsigned with no leading zeros: a hash of 255 gives "ff", and -1 gives
        // "ffffffff".
        return Integer.toHexString(key.hashCode())
    }

    /** Parse the stored blob back into entries; tolerant of an empty or corrupt string (returns empty). */
    fun decode(s: String): List<Entry> {
        if (s.isBlank()) return emptyList()
        // Any malformed element, such as one without "id", drops the whole list rather than just
        // that entry.
        return runCatching {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let {
                    // A missing "src" or "body" reads as an empty string, and a missing "at" reads
                    // as 0.
                    Entry(
                        id = it.getString("id"),
                        source = it.optString("src"),
                        body = it.optString("body"),
                        meta = SubscriptionMeta.fromJson(it.optString("meta")),
                        fetchedAt = it.optLong("at"),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Serialize the entries to the stored blob. */
    fun encode(list: List<Entry>): String {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("id", it.id)
                .put("src", it.source)
                .put("body", it.body)
                .put("meta", it.meta?.toJson().orEmpty())
                .put("at", it.fetchedAt))
        }
        return arr.toString()
    }
}
