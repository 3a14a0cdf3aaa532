/*
 * Converts each Preferences snapshot into the send-HWID flag; unlike auto-connect, a missing key
 * yields true, not false.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SendHwidCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.sendHwidKey] ?: true)
    }
}
