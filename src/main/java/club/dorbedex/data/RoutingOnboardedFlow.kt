/*
 * Turns a Preferences flow into a Flow<Boolean> for routingOnboardedKey, where every collect call
 * starts its own upstream collection wrapped in a RoutingOnboardedCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoutingOnboardedFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(RoutingOnboardedCollector(collector, repository))
}
