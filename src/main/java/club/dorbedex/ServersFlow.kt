package club.dorbedex

import club.dorbedex.vpn.ServerPing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Maps each composed config string to the list of servers parsed from it,
 *  computed on [Dispatchers.Default]. */
class ServersFlow(
    private val upstream: Flow<String>,
) : Flow<List<ServerPing.Item>> {
    override suspend fun collect(collector: FlowCollector<List<ServerPing.Item>>) {
        // Values are handled one at a time; the next upstream string waits until this parse and
        // emit finish.
        upstream.collect { composed ->
            val servers = withContext(Dispatchers.Default) { loadServers(composed) }
            // Emit stays outside withContext so the collector receives values in its own context.
            collector.emit(servers)
        }
    }
}
