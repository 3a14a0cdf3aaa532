package club.dorbedex.vpn

/** Чистая арифметика логики восстановления: бэкофф повторов и гейт пересборки туннеля. */
object RetryPolicy {
    /** Потолок сдвига: бэкофф 5,10,20,40… растёт не дальше BASE_MS shl 6. */
    private const val MAX_SHIFT = 6
    /** База бэкоффа и его потолки в сети и офлайн. */
    const val BASE_MS = 5_000L
    const val ONLINE_CAP_MS = 60_000L
    const val OFFLINE_CAP_MS = 5 * 60_000L

    /** Экспоненциальный бэкофф от попытки, ограниченный потолком по состоянию сети. */
    fun backoffMs(attempt: Int, online: Boolean): Long {
        // Attempt 1 or lower gives 5 s. Attempt 7 and above stays at shift 6.
        val shift = (attempt - 1).coerceIn(0, MAX_SHIFT)
        val cap = if (online) ONLINE_CAP_MS else OFFLINE_CAP_MS
        // Online: attempt 4 gives 40 s and attempt 5 (80 s) is cut to 60 s. Offline: attempt 7
        // (320 s) is cut to 300 s.
        return (BASE_MS shl shift).coerceAtMost(cap)
    }

    /** Пересборка разрешена, если её ещё не было (lastRebuildMs ≤ 0) или прошёл cooldown. */
    fun rebuildAllowed(lastRebuildMs: Long, nowMs: Long, cooldownMs: Long): Boolean =
        lastRebuildMs <= 0 || nowMs - lastRebuildMs >= cooldownMs
}
