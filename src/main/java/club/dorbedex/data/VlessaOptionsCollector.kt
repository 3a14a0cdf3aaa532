/*
 * Builds one ConfigBuilder.VlessaOptions per Preferences snapshot from the LAN, password, DNS and
 * exclusion keys, with absent values becoming false, empty or null.
 */
package club.dorbedex.data

import club.dorbedex.vpn.ConfigBuilder
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class VlessaOptionsCollector(
    private val collector: FlowCollector<ConfigBuilder.VlessaOptions>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val allowLan = value[repository.lanKey] ?: false
        val lanPassword = value[repository.lanPassKey].orEmpty()
        val dns = value[repository.dnsKey]
        // Exclusions are kept as one multi-line string; for example "a.com\n  \n b.org " yields
        // ["a.com", "b.org"] after trimming and dropping blanks.
        val excluded = value[repository.excludeKey].orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
        collector.emit(
            ConfigBuilder.VlessaOptions(
                allowLan = allowLan,
                inboundUsername = "vlessa",
                inboundPassword = lanPassword,
                dns = dns?.takeIf { it.isNotBlank() },
                excludedHosts = excluded,
            )
        )
    }
}
