package club.dorbedex.data

import org.json.JSONObject

/** A notice the account server shows in the cabinet; [id] tells a dismissed one from a new one. */
data class AppNotice(val id: String, val text: String, val url: String? = null) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("text", text).apply { url?.let { put("url", it) } }

    companion object {
        /** Null for a missing object or one without id or text. */
        fun from(o: JSONObject?): AppNotice? {
            val id = o?.optString("id").orEmpty()
            val text = o?.optString("text").orEmpty()
            if (id.isBlank() || text.isBlank()) return null
            return AppNotice(id, text, o?.optString("url")?.takeIf { it.startsWith("https://") })
        }
    }
}
