package club.dorbedex.data

import androidx.datastore.preferences.core.MutablePreferences

import club.dorbedex.vpn.AccountClient

// Stores the lead settings, or clears them all when no lead is given.
internal fun SettingsRepository.writeLead(
    preferences: MutablePreferences,
    lead: AccountClient.Lead?,
) {
    // A null lead clears all three keys, so no partial lead is left behind.
    if (lead == null) {
        preferences.remove(leadModeKey)
        preferences.remove(leadWhiteKey)
        preferences.remove(leadHoldKey)
    } else {
        // wb is stored as the text "on" or "off".
        preferences.set(leadModeKey, if (lead.wb) "on" else "off")
        preferences.set(leadWhiteKey, lead.white)
        preferences.set(leadHoldKey, lead.hold)
    }
}
