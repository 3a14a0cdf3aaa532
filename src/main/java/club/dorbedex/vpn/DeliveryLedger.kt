package club.dorbedex.vpn

/**
 * CONTABILIDAD DE ENTREGA por conexión: cada flujo abierto se sigue con su
 * tráfico de subida y bajada y se clasifica al cerrarse (o antes, en el
 * barrido) como servido, bloqueado o vacío. Los contadores se entregan por
 * ventanas de WINDOW_MS.
 */
class DeliveryLedger {
    /** Resultados de una ventana. `empty`: conexiones cerradas sin haber
     *  subido ni bajado nada. */
    data class Window(
        val durMs: Long,
        val served: Int,
        val blocked: Int,
        val conns: Int,
        val empty: Int,
    )

    private class Flow {
        var up = 0L; var down = 0L
        var asked = 0L          // bytes subidos desde el último down
        var stalled = false     // pidió una ráfaga y no llegó respuesta
        var maxGapMs = 0L       // hueco mayor entre una subida y la bajada que la sigue
        var firstUpMs = -1L; var lastUpMs = -1L; var lastDownMs = -1L
        var counted = false
    }

    private val flows = HashMap<String, Flow>()
    private var startMs = -1L
    private var served = 0; private var blocked = 0; private var conns = 0; private var empty = 0

    @Synchronized fun begin(nowMs: Long) {
        flows.clear(); startMs = nowMs
        served = 0; blocked = 0; conns = 0; empty = 0
    }

    /**
     * Dropped flows are never classified, and their later close calls are ignored.
     */
    @Synchronized fun reset() { flows.clear() }
    @Synchronized fun slept() { flows.clear() }

    @Synchronized fun open(id: String, tag: String?, dest: String, up: Long, down: Long, nowMs: Long) {
        if (startMs < 0 || tag == null) return
        // Probe hosts and flows beyond MAX_FLOWS are never stored, so their later traffic and
        // close calls find nothing and return.
        if (dest in PROBE_HOSTS || flows.size >= MAX_FLOWS) return
        val f = Flow(); flows[id] = f; conns++
        feed(f, up, down, nowMs)
    }

    @Synchronized fun traffic(id: String, upDelta: Long, downDelta: Long, nowMs: Long) {
        val f = flows[id] ?: return
        feed(f, upDelta, downDelta, nowMs)
    }

    @Synchronized fun close(id: String, upTotal: Long, downTotal: Long) {
        val f = flows.remove(id) ?: return
        // el cierre trae el TOTAL: recupera el último tramo
        f.up = maxOf(f.up, upTotal); f.down = maxOf(f.down, downTotal)
        // A flow already counted by sweep is not counted again, so each connection adds at most
        // one verdict.
        if (f.counted) return
        // A flow with no download and 1 to 199 bytes up gets no verdict, though open already
        // counted it in conns.
        when {
            f.down > 0 && !f.stalled -> served++
            f.down > 0 -> blocked++                    // murió entre ráfagas
            f.up >= 200 -> blocked++                   // pidió y nadie contestó
            f.up == 0L -> empty++                      // ni subió ni bajó nada
        }
    }

    /** Vigilancia periódica: da veredictos sobre flujos aún abiertos sin
     *  esperar a su cierre. */
    @Synchronized fun sweep(nowMs: Long) {
        for (f in flows.values) {
            if (f.counted) continue
            // Example: 250 bytes up at t=0 and nothing down by t=10 s counts as blocked right
            // away.
            if (f.down == 0L) {
                // subió al menos 200 bytes y lleva 10 s sin recibir nada
                if (f.up >= 200 && f.firstUpMs >= 0 && nowMs - f.firstUpMs >= 10_000) {
                    f.counted = true; blocked++
                }
                continue
            }
            // ráfaga pedida tras respuestas rápidas y lleva 4 s sin contestar
            if (!f.stalled && f.asked >= 128 && f.maxGapMs <= 2000 && nowMs - f.lastUpMs >= 4000) {
                f.stalled = true
            }
        }
    }

    /** ¿Toca emitir la ventana? Sólo consulta, no la cierra. */
    @Synchronized fun due(nowMs: Long): Boolean =
        startMs >= 0 && (nowMs - startMs) >= WINDOW_MS

    /** Si toca, cierra la ventana y la devuelve, en el mismo paso bajo el
     *  mismo lock. */
    @Synchronized fun windowIfDue(nowMs: Long): Window? = if (due(nowMs)) window(nowMs) else null

    @Synchronized fun window(nowMs: Long): Window? {
        if (startMs < 0) return null
        val w = Window(nowMs - startMs, served, blocked, conns, empty)
        // Open flows are kept, so a flow opened in one window can be classified in the next.
        startMs = nowMs; served = 0; blocked = 0; conns = 0; empty = 0
        return w
    }

    /** Cierre explícito: entrega la ventana abierta y deja de contar. */
    @Synchronized fun end(nowMs: Long): Window? {
        val w = window(nowMs)
        startMs = -1; flows.clear()
        return w
    }

    private fun feed(f: Flow, up: Long, down: Long, nowMs: Long) {
        if (up > 0) {
            if (f.firstUpMs < 0) f.firstUpMs = nowMs
            f.up += up; f.lastUpMs = nowMs; f.asked += up
        }
        if (down > 0) {
            // Only a download after a newer upload measures a gap. Downloads before any upload
            // leave maxGapMs at 0.
            if (f.lastUpMs > f.lastDownMs) {                    // respuesta a una subida posterior a la última bajada
                f.maxGapMs = maxOf(f.maxGapMs, nowMs - f.lastUpMs)
            }
            f.down += down; f.lastDownMs = nowMs; f.asked = 0
        }
    }

    companion object {
        // hosts de sondeo: no son tráfico de las apps que medimos
        val PROBE_HOSTS = setOf("speed.cloudflare.com", "1.1.1.1")
        private const val MAX_FLOWS = 1024
        const val WINDOW_MS = 30 * 60_000L
    }
}
