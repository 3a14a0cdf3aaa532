package club.dorbedex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Информация о кабинете из DataStore или null, если она не сохранена. */
class CabinetInfoFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<CabinetInfo?> {
    override suspend fun collect(collector: FlowCollector<CabinetInfo?>) {
        // Each collect starts a fresh upstream collection, mapped one value to one value.
        upstream.collect(CabinetInfoCollector(collector, repository))
    }
}
