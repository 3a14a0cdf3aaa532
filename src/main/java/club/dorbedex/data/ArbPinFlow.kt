/*
 * Exposes the arbPinKey Boolean as a Flow whose every collect call runs its own upstream
 * collection through a new ArbPinCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ArbPinFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {

    /**
     * Values are not deduplicated, so an unchanged key is emitted again whenever upstream emits.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(ArbPinCollector(collector, repository))
}
