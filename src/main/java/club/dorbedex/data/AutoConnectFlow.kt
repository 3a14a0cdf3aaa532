/*
 * Each collect call subscribes to the upstream Preferences flow and forwards every snapshot
 * through a fresh AutoConnectCollector bound to the same repository.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Флаг автоподключения, по умолчанию выключен. */
class AutoConnectFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoConnectCollector(collector, repository))
    }
}
