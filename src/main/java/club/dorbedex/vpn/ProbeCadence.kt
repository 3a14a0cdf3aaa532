package club.dorbedex.vpn

/**
 * Частота проб тоннеля и отделение собственных проб от трафика пользователя.
 */
object ProbeCadence {
    const val FAST_MS = 10_000L      // недавний обрыв: пробуем часто
    const val ACTIVE_WIFI_MS = 30_000L   // wifi при активном трафике
    const val ACTIVE_CELL_MS = 20_000L  // мобильная сеть при активном трафике
    const val CALM_MS = 60_000L   // трафика нет
    const val PROBE_QUIET_MS = 8_000L   // тишина после собственной пробы: её трафик не считается пользовательским
    const val ACTIVE_DOWN_PER_TICK = 6_000L   // порог входящего за тик, с которого трафик считается активным
    const val UNSTABLE_WINDOW_MS = 3 * 60_000L // окно после обрыва, в котором держим частые пробы

    /**
     * A recent drop overrides both traffic and network type. msSinceDrop=179999 gives 10000, while
     * 180000 falls through.
     */
    fun nextMs(netType: String, activeTraffic: Boolean, msSinceDrop: Long): Long = when {
        msSinceDrop < UNSTABLE_WINDOW_MS -> FAST_MS
        !activeTraffic                   -> CALM_MS
        netType == "cell"                -> ACTIVE_CELL_MS
        else                             -> ACTIVE_WIFI_MS
    }

    /**
     * Both the byte threshold and the quiet end are inclusive. Traffic within a probe's quiet
     * period never counts.
     */
    fun countsAsUserTraffic(downPerTick: Long, nowMs: Long, probeQuietUntilMs: Long): Boolean =
        downPerTick >= ACTIVE_DOWN_PER_TICK && nowMs >= probeQuietUntilMs

    /** Момент окончания тишины после завершённой пробы. */
    fun quietAfterProbeMs(nowMs: Long): Long = nowMs + PROBE_QUIET_MS

    /** Верхняя граница тишины для начатой пробы: подключение, ожидание ответа и тишина после. */
    fun quietCeilingMs(nowMs: Long, connectMs: Long, deadlineMs: Long): Long =
        nowMs + connectMs + deadlineMs + PROBE_QUIET_MS
}
