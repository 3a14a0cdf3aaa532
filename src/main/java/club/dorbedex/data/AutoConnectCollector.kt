/*
 * Maps each Preferences snapshot to the auto-connect Boolean for a downstream collector,
 * substituting false when the repository's key is absent.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoConnectCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.autoConnectKey] ?: false)
    }
}
