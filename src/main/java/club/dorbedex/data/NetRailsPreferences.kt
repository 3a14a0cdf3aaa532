/*
 * Stores the net rails JSON, or removes its key when the string is blank.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.writeNetRails(
    preferences: MutablePreferences,
    json: String,
) {
    if (json.isBlank()) preferences.remove(netRailsKey) else preferences[netRailsKey] = json
}
