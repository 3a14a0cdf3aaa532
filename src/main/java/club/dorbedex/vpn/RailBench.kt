package club.dorbedex.vpn

/**
 * Учёт «замёрзших» семейств рельсов: hy2/grpc/xhttp/vision (backup считается vision).
 * Семейство отправляется на скамейку, если оно падало на разных нодах в пределах окна.
 */
object RailBench {
    // Падения семейства минимум на двух разных нодах в окне 15 мин = бенч.
    const val DISTINCT_NODES = 2
    /**
     * The window is inclusive: a freeze exactly 15 min old still survives note().
     */
    const val WINDOW_MS = 15 * 60 * 1000L
    /**
     * active() expires a deadline equal to nowMs, because only values strictly greater stay
     * benched.
     */
    const val BENCH_MS = 60 * 60 * 1000L
    // Сколько подряд успешных подключений снимает бенч досрочно.
    const val UNBENCH_FAILS = 3

    data class Freeze(val family: String, val node: String, val ts: Long)

    /** Транспорт → семейство рельса. null = транспорт не учитывается. */
    fun family(transport: String): String? = when (transport) {
        "backup" -> "vision"
        "hy2", "grpc", "xhttp", "vision" -> transport
        else -> null
    }

    /** Добавить падение и почистить окно. Возвращает обновлённый список. */
    fun note(list: List<Freeze>, family: String, node: String, nowMs: Long): List<Freeze> =
        (list + Freeze(family, node, nowMs)).filter { nowMs - it.ts <= WINDOW_MS }

    /** Порог достигнут: ≥DISTINCT_NODES разных нод для семейства. */
    fun shouldBench(list: List<Freeze>, family: String): Boolean =
        list.filter { it.family == family }.map { it.node }.toSet().size >= DISTINCT_NODES

    /** Семейства, у которых бенч ещё не истёк. */
    fun active(until: Map<String, Long>, nowMs: Long): Set<String> =
        until.filterValues { it > nowMs }.keys

    /** Убрать элементы семейств под бенчем. Fail-open: если ничего не осталось
     *  или не осталось ни одного элемента с семейством — вернуть исходный список. */
    fun <T> filter(items: List<T>, familyOf: (T) -> String?, benched: Set<String>): List<T> {
        if (benched.isEmpty()) return items
        // Items with a null family are never removed here.
        val kept = items.filter { familyOf(it) !in benched }
        return when {
            kept.isEmpty() -> items
            // With benched {hy2} and items [hy2, null-family], kept is [null-family] only, so both
            // items are returned.
            kept.any { familyOf(it) != null } -> kept
            else -> items
        }
    }
}
