/*
 * Presents a Preferences flow as a Flow of VlessaSubs entry lists; each collect call wraps the
 * subscriber in a fresh SubsCollector and collects upstream again.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubsFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<VlessaSubs.Entry>> {
    override suspend fun collect(collector: FlowCollector<List<VlessaSubs.Entry>>) {
        flow.collect(SubsCollector(collector, repository))
    }
}
