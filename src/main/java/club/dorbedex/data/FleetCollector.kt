/*
 * Turns each Preferences snapshot into the String stored at repository.fleetKey for the wrapped
 * collector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FleetCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes the empty string, which downstream cannot tell apart from a stored
        // empty value.
        collector.emit(value[repository.fleetKey] ?: "")
    }
}
