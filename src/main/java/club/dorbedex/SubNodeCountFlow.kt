package club.dorbedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Maps each composed config string to the number of sub-nodes inside it,
 *  computed on [Dispatchers.Default]. */
class SubNodeCountFlow(
    private val upstream: Flow<String>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { composed ->
            val count = withContext(Dispatchers.Default) { countSubNodes(composed) }
            // Emitting outside withContext keeps the value on the collector's own context, as Flow
            // context preservation requires.
            collector.emit(count)
        }
    }
}
