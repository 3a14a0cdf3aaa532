package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import org.json.JSONObject

// Persists the rail map holding the working rail as its JSON text.
internal suspend fun saveWorkingRail(repo: SettingsRepository, map: JSONObject) {
    // The same netRails entry backs hinted and proven rails, so pass the complete map.
    repo.setNetRails(map.toString())
}
