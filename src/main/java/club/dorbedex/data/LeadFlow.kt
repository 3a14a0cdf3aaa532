/*
 * Exposes stored lead settings as a Flow of nullable AccountClient.Lead, sending each collection
 * of the upstream Preferences flow through a fresh LeadCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import club.dorbedex.vpn.AccountClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LeadFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<AccountClient.Lead?> {

    override suspend fun collect(collector: FlowCollector<AccountClient.Lead?>) =
        upstream.collect(LeadCollector(collector, repository))
}
