/*
 * Adapts a DataStore Preferences flow into a Flow<String>: each collect call wraps the downstream
 * collector in a new ActiveSubIdCollector built with the repository.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveSubIdFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ActiveSubIdCollector(collector, repository))
    }
}
