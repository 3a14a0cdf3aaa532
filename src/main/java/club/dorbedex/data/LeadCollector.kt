/*
 * Builds an AccountClient.Lead from three stored keys on every Preferences snapshot and emits it,
 * or null when the mode key holds no recognised value.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import club.dorbedex.vpn.AccountClient
import kotlinx.coroutines.flow.FlowCollector

internal class LeadCollector(
    private val collector: FlowCollector<AccountClient.Lead?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    /**
     * The mode string alone sets the second argument: "on" gives true and "off" gives false, while
     * any other string or a missing key gives null. A missing white value becomes the empty
     * string, and a missing hold value becomes false.
     */
    override suspend fun emit(value: Preferences) {
        // No lead is emitted unless a known mode has been stored.
        val lead = when (value[repository.leadModeKey]) {
            "off" -> AccountClient.Lead(
                value[repository.leadWhiteKey].orEmpty(),
                false,
                value[repository.leadHoldKey] ?: false,
            )
            "on" -> AccountClient.Lead(
                value[repository.leadWhiteKey].orEmpty(),
                true,
                value[repository.leadHoldKey] ?: false,
            )
            else -> null
        }
        // Null is emitted too, so each snapshot yields exactly one value and collectors must
        // handle null.
        collector.emit(lead)
    }
}
