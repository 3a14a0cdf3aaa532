/*
 * Adapts a Preferences flow into a Flow<String> of the fleetKey value, with each collect starting
 * a fresh upstream collection through a new FleetCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FleetFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect(FleetCollector(collector, repository))
}
