/*
 * Turns a Preferences flow into a Flow<String> of sub-source values; every collect call starts its
 * own upstream collection through a new SubSourceCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubSourceFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SubSourceCollector(collector, repository))
    }
}
