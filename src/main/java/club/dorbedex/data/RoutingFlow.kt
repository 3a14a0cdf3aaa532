/*
 * Turns a Preferences flow into a Flow<AppRouting>: each collect call subscribes to the source
 * again through its own RoutingCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoutingFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<AppRouting> {
    override suspend fun collect(collector: FlowCollector<AppRouting>) {
            source.collect(RoutingCollector(collector, repository))
        }
}
