/*
 * Supplies VLESSA config options as a flow: collecting it collects the upstream Preferences and
 * routes every snapshot through a VlessaOptionsCollector, so each upstream emission yields one
 * options object.
 */
package club.dorbedex.data

import club.dorbedex.vpn.ConfigBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Настройки VLESSA-конфига: LAN, пароль входящего соединения, DNS и исключённые хосты. */
class VlessaOptionsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<ConfigBuilder.VlessaOptions> {
    override suspend fun collect(collector: FlowCollector<ConfigBuilder.VlessaOptions>) {
        upstream.collect(VlessaOptionsCollector(collector, repository))
    }
}
