package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import org.json.JSONObject

// Persists the rail map holding the proven address as its JSON text.
internal suspend fun saveProvenAddr(repo: SettingsRepository, map: JSONObject) {
    // Writes the same netRails entry as saveHintedRail, so the whole stored map is replaced.
    repo.setNetRails(map.toString())
}
