package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import org.json.JSONObject

// Persists the hinted rail map as its JSON text.
internal suspend fun saveHintedRail(repo: SettingsRepository, map: JSONObject) {
    // The whole map replaces the stored netRails text, shared with saveProvenAddr and
    // saveWorkingRail, so the last write wins.
    repo.setNetRails(map.toString())
}
