package club.dorbedex.vpn

/**
 * Decide cuándo aparcar una vía de CDN: se anotan sus caídas recientes y,
 * si se juntan STRIKES dentro de WINDOW_MS, se aparca durante BENCH_MS.
 * Puro — sin Android — para que la regla se pueda probar aislada.
 */
object CdnBench {
    /** Caídas dentro de la ventana que bastan para aparcar. */
    const val STRIKES = 3
    /** Ventana en la que cuentan las caídas. */
    const val WINDOW_MS = 10 * 60_000L
    /** Duración del aparcado: una hora. */
    const val BENCH_MS = 60 * 60_000L

    /** ¿Hay caídas suficientes para aparcar esa vía? */
    fun shouldBench(drops: List<Long>): Boolean = drops.size >= STRIKES

    /** Registra una caída y recorta lo que ya no cuenta. Pura: quien la
     *  llama la guarda. */
    fun note(drops: List<Long>, nowMs: Long): List<Long> =
        (drops + nowMs).filter { nowMs - it <= WINDOW_MS }
}
