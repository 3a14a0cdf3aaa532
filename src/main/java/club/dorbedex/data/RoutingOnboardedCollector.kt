/*
 * Forwards the Boolean at repository.routingOnboardedKey from each Preferences snapshot to the
 * wrapped collector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class RoutingOnboardedCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads the same as a stored false.
        collector.emit(value[repository.routingOnboardedKey] ?: false)
    }
}
