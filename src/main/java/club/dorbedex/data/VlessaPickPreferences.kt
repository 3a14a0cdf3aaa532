/*
 * Stores the vlessa pick tag, or removes its key when the tag is blank.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.writeVlessaPick(
    preferences: MutablePreferences,
    tag: String,
) {
    if (tag.isBlank()) preferences.remove(vlessaPickKey) else preferences[vlessaPickKey] = tag
}
