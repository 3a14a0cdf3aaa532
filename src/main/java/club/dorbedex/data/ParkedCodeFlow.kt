/*
 * Exposes the parked code as a Flow<String>: each collection subscribes to the upstream
 * Preferences and relays every snapshot through a new ParkedCodeCollector.
 */
package club.dorbedex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Запаркованный код; пустая строка, если он не сохранён. */
class ParkedCodeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ParkedCodeCollector(collector, repository))
    }
}
