/*
 * Reads the repository's sub-source key from every Preferences snapshot and passes the string to
 * the downstream collector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubSourceCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes an empty string, keeping the emitted type non-null.
        collector.emit(value[repository.subSourceKey] ?: "")
    }
}
