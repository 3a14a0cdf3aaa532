/*
 * Maps each Preferences snapshot to an optional CabinetInfo by passing the stored cabinet value to
 * the repository's decodeCabinet and emitting whatever that returns downstream.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class CabinetInfoCollector(
    private val collector: FlowCollector<CabinetInfo?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Эмитим и null, когда ключ cabinet не задан.
        collector.emit(value[repository.cabinetKey]?.let { repository.decodeCabinet(it) })
    }
}
