package club.dorbedex.vpn

import org.json.JSONObject

/**
 * Чистые решения cell-fallback: когда держать зону и в каком порядке
 * ставить white-, olc- и остальные ноды.
 *
 * Без Android и часов: время приходит параметром `nowMs`.
 */
object OlcOrder {
    /** Окно после cell-таймаута: 10 мин. */
    const val WINDOW_MS: Long = 600_000L

    /** Потолок окна перепроверки, когда зона всё ещё режет. */
    const val RECHECK_MAX_MS: Long = 3_600_000L

    /** Имя selector-группы zone-узлов. */
    const val ZONE_GROUP: String = "zone"

    /**
     * Зона активна: [hold] либо на cell cell-таймаут был не раньше, чем
     * [windowMs] назад.
     */
    fun active(
        onCell: Boolean,
        lastCellTimeoutMs: Long,
        nowMs: Long,
        windowMs: Long = WINDOW_MS,
        hold: Boolean = false,
    ): Boolean = hold || (onCell && lastCellTimeoutMs > 0L &&
        nowMs - lastCellTimeoutMs < windowMs)

    /**
     * Пора перепроверять: без [hold], на cell, cell-таймаут задан и окно
     * [windowMs] уже истекло.
     */
    fun recheckDue(
        onCell: Boolean,
        lastCellTimeoutMs: Long,
        nowMs: Long,
        windowMs: Long,
        hold: Boolean = false,
    ): Boolean =
        !hold && onCell && lastCellTimeoutMs > 0L &&
            nowMs - lastCellTimeoutMs >= windowMs

    /** Пока зона режет — окно удваивается до [RECHECK_MAX_MS], иначе [WINDOW_MS]. */
    fun nextWindow(prevMs: Long, zoneStillCuts: Boolean): Long =
        if (zoneStillCuts) (prevMs * 2L).coerceAtMost(RECHECK_MAX_MS) else WINDOW_MS

    /**
     * Порядок нод при активной зоне (и wb у [lead], если он есть):
     * white-ноды (сначала white самого lead'а), olc-ноды, затем остальные.
     * Вне зоны или без изменений порядка возвращает [nodes] как есть.
     */
    fun leadOnCellTimeout(
        nodes: List<JSONObject>,
        onCell: Boolean,
        lastCellTimeoutMs: Long,
        nowMs: Long,
        white: Set<String> = emptySet(),
        lead: AccountClient.Lead? = null,
        windowMs: Long = WINDOW_MS,
    ): List<JSONObject> {
        // The lead's hold keeps the zone active whatever the network and time. Without a lead, wb
        // is not required.
        if (active(onCell, lastCellTimeoutMs, nowMs, windowMs, lead != null && lead.hold) &&
            (lead == null || lead.wb)
        ) {
            val (wl, rest) = nodes.partition { white.contains(it.optString("server")) }
            val (olc, other) = rest.partition { TagParser.classifyTransport(it) == "olc" }
            val (leadWl, otherWl) = wl.partition {
                lead != null && lead.white.contains(it.optString("server"))
            }
            // Example: white w1, w2, of which the lead's white has w2, olc o, other x, gives w2,
            // o, w1, x. If the lead's white has none of them, the result is w1, w2, o, x.
            val ordered = (if (leadWl.isEmpty()) wl + olc else leadWl + olc + otherWl) + other
            // The same list object comes back when the order does not change.
            if (ordered != nodes) return ordered
        }
        return nodes
    }

    /**
     * Нужен ли :olc: режим только-olc, [hold], либо cell с активным окном
     * или выбранной olc-нодой.
     */
    fun shouldRun(
        onCell: Boolean,
        lastCellTimeoutMs: Long,
        nowMs: Long,
        olcSelected: Boolean,
        onlyOlc: Boolean,
        windowMs: Long = WINDOW_MS,
        hold: Boolean = false,
    ): Boolean = onlyOlc || hold ||
        (onCell && (active(true, lastCellTimeoutMs, nowMs, windowMs) || olcSelected))

    /** Добавляет к [kept] olc-ноды из [all], которых в нём нет. */
    fun keepOlc(all: List<JSONObject>, kept: List<JSONObject>): List<JSONObject> {
        // Extras keep their order from all and go after kept. Membership is checked with contains.
        val extra = all.filter { TagParser.classifyTransport(it) == "olc" && !kept.contains(it) }
        if (extra.isEmpty()) return kept
        return kept + extra
    }

    /**
     * Теги zone-нод (white lead'а, затем olc) при wb-lead и активной зоне;
     * иначе пусто.
     */
    fun zoneTags(
        nodes: List<JSONObject>,
        onCell: Boolean,
        lastCellTimeoutMs: Long,
        nowMs: Long,
        lead: AccountClient.Lead?,
        windowMs: Long = WINDOW_MS,
    ): List<String> {
        if (lead == null || !lead.wb) return emptyList()
        // hold only counts here when the lead has wb.
        if (!active(onCell, lastCellTimeoutMs, nowMs, windowMs, lead.hold)) return emptyList()
        val wl = nodes.filter { lead.white.contains(it.optString("server")) }
        val olc = nodes.filter { TagParser.classifyTransport(it) == "olc" }
        // A node that is both a lead white and olc gives its tag twice. Nodes with no tag are
        // dropped.
        return (wl + olc).map { it.optString("tag") }.filter { it.isNotBlank() }
    }

    /**
     * Держать зону: она активна и хотя бы у одного адреса нет свежего
     * (не старше [memoryMs]) вердикта о недоставке.
     */
    fun zoneHold(
        zoneActive: Boolean,
        zoneAddrs: Set<String>,
        delivery: Map<String, PathArbiter.Verdict>,
        nowMs: Long,
        memoryMs: Long,
    ): Boolean = zoneActive && zoneAddrs.isNotEmpty() && zoneAddrs.any { addr ->
        val verdict = delivery[addr]
        // A missing, stale or delivered verdict keeps the hold. Hold is released only when every
        // address has a fresh undelivered verdict.
        verdict == null || nowMs - verdict.atMs > memoryMs || verdict.delivered
    }
}
