/*
 * Stores the selected country string, or removes its key when the string is blank, so that reads
 * find it unset.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.writeSelectedCountry(
    preferences: MutablePreferences,
    country: String,
) {
    if (country.isBlank()) preferences.remove(selectedCountryKey) else preferences[selectedCountryKey] = country
}
