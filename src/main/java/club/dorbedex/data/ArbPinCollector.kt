/*
 * Maps each Preferences snapshot to the Boolean stored under repository.arbPinKey and forwards it
 * to the wrapped collector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ArbPinCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes false, so downstream never sees null.
        collector.emit(value[repository.arbPinKey] ?: false)
    }
}
