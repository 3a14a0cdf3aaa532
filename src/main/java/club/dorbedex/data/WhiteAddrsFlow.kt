/*
 * Presents the whiteAddrsKey set as a Flow<Set<String>>, where each collector gets its own
 * upstream subscription mapped through a WhiteAddrsCollector.
 */
package club.dorbedex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WhiteAddrsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        upstream.collect(WhiteAddrsCollector(collector, repository))
}
