/*
 * Maps every Preferences snapshot to the text stored under the repository's config key and
 * forwards it downstream.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConfigBodyCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, an empty string is emitted, so subscribers never receive null.
        collector.emit(value[repository.configKey] ?: "")
    }
}
