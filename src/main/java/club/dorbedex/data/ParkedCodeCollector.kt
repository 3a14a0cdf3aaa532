/*
 * Turns each Preferences snapshot into the parked code string, emitting the empty string when the
 * repository's key holds no value.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ParkedCodeCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.parkedCodeKey] ?: "")
    }
}
