package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import org.json.JSONObject

/** Persist the given rails map as its JSON text. */
suspend fun saveNetRails(repo: SettingsRepository, map: JSONObject) {
    // toString() yields compact JSON text, which callers must parse back.
    repo.setNetRails(map.toString())
}
