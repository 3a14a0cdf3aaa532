/*
 * Adapts a Preferences flow into a Flow<Long> of snooze values; each collect call subscribes
 * upstream anew through its own UpdateSnoozedAtCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateSnoozedAtFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(UpdateSnoozedAtCollector(collector, repository))
    }
}
