/*
 * Converts every Preferences snapshot into a list of VlessaSubs entries by decoding the string
 * stored under the repository's subs key.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubsCollector(
    private val collector: FlowCollector<List<VlessaSubs.Entry>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key hands an empty string to VlessaSubs.decode, so decoding runs on every
        // snapshot.
        collector.emit(VlessaSubs.decode(value[repository.subsKey] ?: ""))
    }
}
