/*
 * Maps each Preferences snapshot to its stored location profile string, falling back to "ru" when
 * the key is unset.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LocationProfileCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.locationProfileKey] ?: "ru")
    }
}
