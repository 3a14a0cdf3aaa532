/*
 * Emits the String set stored at repository.whiteAddrsKey for each Preferences snapshot.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WhiteAddrsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // orEmpty puts an empty set in place of a missing key, so the emitted value is never null.
        collector.emit(value[repository.whiteAddrsKey].orEmpty())
    }
}
