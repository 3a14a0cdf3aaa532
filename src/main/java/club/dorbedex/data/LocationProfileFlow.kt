/*
 * Turns a Preferences flow into a String flow: each collect call collects the source through a new
 * LocationProfileCollector, so every snapshot yields one profile.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocationProfileFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LocationProfileCollector(collector, repository))
    }
}
