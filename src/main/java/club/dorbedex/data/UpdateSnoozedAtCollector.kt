/*
 * Extracts the Long stored under the repository's update-snoozed-at key from every Preferences
 * snapshot and emits it downstream.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateSnoozedAtCollector(
    private val collector: FlowCollector<Long>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key has never been written, 0L is emitted instead of null.
        collector.emit(value[repository.updateSnoozedAtKey] ?: 0L)
    }
}
