/*
 * Each collect call on this Boolean flow collects the upstream Preferences and passes every
 * snapshot through a SendHwidCollector sharing the same repository.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Флаг «отправлять HWID», по умолчанию включён. */
class SendHwidFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SendHwidCollector(collector, repository))
    }
}
