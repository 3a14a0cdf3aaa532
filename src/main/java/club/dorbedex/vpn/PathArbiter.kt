package club.dorbedex.vpn

/**
 * Арбитр пути. Чистые функции: состояние приходит в аргументах, время и память — у вызывающего.
 */
object PathArbiter {

    /** Вердикт по одному пути: несёт ли он трафик и когда это было установлено. */
    data class Verdict(val atMs: Long, val delivered: Boolean)

    /** Путь с самым свежим вердиктом «несёт трафик» в пределах памяти; null, если такого нет. */
    fun pick(delivery: Map<String, Verdict>, nowMs: Long, memoryMs: Long): String? =
        delivery.filter { it.value.delivered && nowMs - it.value.atMs <= memoryMs }
            .maxByOrNull { it.value.atMs }?.key

    /** Порядок адресов: сначала доказавшие доставку, затем без вердикта, в конце не доставившие.
     *  Внутри каждой группы исходный порядок сохраняется. */
    fun order(addrs: List<String>, delivery: Map<String, Verdict>, nowMs: Long, memoryMs: Long): List<String> {
        if (addrs.size < 2) return addrs
        // Freshness is inclusive. With now=10000, memory=5000, a verdict at 5000 is still fresh.
        val fresh = delivery.filter { nowMs - it.value.atMs <= memoryMs }
        if (fresh.isEmpty()) return addrs
        val ok = fresh.filter { it.value.delivered }.keys
        val bad = fresh.filter { !it.value.delivered }.keys
        if (ok.isEmpty() && bad.isEmpty()) return addrs
        // sortedBy is stable, so each group keeps its input order. With [a,b,c], b delivered and a
        // failed, the result is [b,c,a].
        fun rank(a: String) = when { a in ok -> 0; a !in bad -> 1; else -> 2 }
        return addrs.sortedBy(::rank)
    }

    /** Оба пути заданы и различаются. */
    fun diverges(mine: String?, theirs: String?): Boolean =
        !mine.isNullOrBlank() && !theirs.isNullOrBlank() && mine != theirs

    /** Вердикт по ключу, если он ещё в пределах памяти. */
    private fun freshVerdict(map: Map<String, Verdict>, now: Long, memory: Long, key: String?) =
        key?.let { map[it]?.takeIf { v -> now - v.atMs <= memory } }

    /** Какой путь закрепить. Существующий пин держится до maxPinMs, пока нет свежего вердикта
     *  «не несёт». Новый пин ставится на свой путь, только если он свежо доставляет,
     *  а чужой свежо не доставляет. */
    fun shouldPin(
        mine: String?,
        theirs: String?,
        delivery: Map<String, Verdict>,
        nowMs: Long,
        memoryMs: Long,
        pinned: String?,
        pinnedSinceMs: Long,
        maxPinMs: Long,
    ): String? {
        // An existing pin is only kept or dropped here, never swapped for a new one in the same
        // call. A missing or stale verdict keeps it.
        if (!pinned.isNullOrBlank()) {
            val pinnedVerdict = freshVerdict(delivery, nowMs, memoryMs, pinned)
            return when {
                // The age limit is inclusive: a pin exactly maxPinMs old is dropped.
                nowMs - pinnedSinceMs >= maxPinMs -> null
                pinnedVerdict?.delivered == false -> null
                else -> pinned
            }
        }
        // A new pin needs two distinct, non-blank paths.
        if (mine.isNullOrBlank() || theirs.isNullOrBlank() || mine == theirs) return null
        // Both paths need a fresh verdict. If either is missing, nothing is pinned.
        val mineVerdict = freshVerdict(delivery, nowMs, memoryMs, mine) ?: return null
        val theirsVerdict = freshVerdict(delivery, nowMs, memoryMs, theirs) ?: return null
        return if (mineVerdict.delivered && !theirsVerdict.delivered) mine else null
    }

    /**
     * drops=0 means no streak. Blank nodes add a drop but not a node.
     */
    data class ThrottleStreak(val drops: Int = 0, val nodes: Set<String> = emptySet(),
                              val lastMs: Long = 0, val firstMs: Long = 0)

    /** Учёт обрыва из-за троттлинга: серия продолжается, если прошлый обрыв был не дальше windowMs,
     *  иначе начинается заново. */
    fun noteThrottleDrop(
        prev: ThrottleStreak, node: String?, nowMs: Long, windowMs: Long,
    ): ThrottleStreak {
        /**
         * A gap of exactly windowMs continues the streak. With window=60000 and lastMs=1000, a
         * drop at 61000 continues and one at 61001 restarts.
         */
        val fresh = prev.drops <= 0 || nowMs - prev.lastMs > windowMs
        val base = if (fresh) ThrottleStreak() else prev
        return ThrottleStreak(
            drops = base.drops + 1,
            nodes = if (node.isNullOrBlank()) base.nodes else base.nodes + node,
            lastMs = nowMs,
            firstMs = if (fresh) nowMs else base.firstMs,
        )
    }

    /** Серия достаточна по числу обрывов, числу узлов и длительности. */
    fun railThrottledThrough(s: ThrottleStreak, minDrops: Int, minNodes: Int, minSpanMs: Long) =
        s.drops >= minDrops && s.nodes.size >= minNodes && s.lastMs - s.firstMs >= minSpanMs

}
