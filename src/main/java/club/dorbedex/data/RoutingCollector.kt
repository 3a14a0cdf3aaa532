/*
 * Turns each Preferences snapshot into one AppRouting, with the mode defaulting to "all" and the
 * package set to empty when either key is missing.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RoutingCollector(
    private val collector: FlowCollector<AppRouting>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            collector.emit(
                AppRouting(
                    value[repository.routingModeKey] ?: "all",
                    value[repository.routingPkgsKey] ?: emptySet(),
                ),
            )
        }
}
