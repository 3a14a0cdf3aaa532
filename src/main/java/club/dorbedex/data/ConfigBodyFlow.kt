/*
 * Exposes a Preferences flow as a Flow<String> of config bodies; each collect call subscribes to
 * the upstream flow again through a fresh ConfigBodyCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConfigBodyFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ConfigBodyCollector(collector, repository))
    }
}
