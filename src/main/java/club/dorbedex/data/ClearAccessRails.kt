package club.dorbedex.data

import kotlinx.coroutines.flow.first
import org.json.JSONObject

/** Drops the "*" entry from the stored net rails JSON, if present. */
internal suspend fun SettingsRepository.clearAccessRails() {
    val raw = netRails.first()
    // A blank value means no rails are stored, and JSONObject would throw on parsing it.
    if (raw.isBlank()) return
    val obj = JSONObject(raw)
    if (obj.has("*")) {
        obj.remove("*")
        setNetRails(obj.toString())
    }
}
