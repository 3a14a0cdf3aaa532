package club.dorbedex.vpn

import android.util.Log
import io.nekohasekai.mobile.Runtime
import io.nekohasekai.mobile.SocketProtector
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * Несколько Olc-Runtime разом: каждый слушает свой локальный SOCKS-порт.
 */
object OlcBridge {
    private const val TAG = "OlcBridge"
    private const val PROBE_TIMEOUT_MS = 15_000
    private const val STOP_MS = 3_000L

    /** Отчёт о событиях: тип ("olc_restart" или "olc_fail") и подробности. */
    @Volatile
    var onEvent: (type: String, detail: String) -> Unit = { _, _ -> }

    private class Slot(val sig: String, val rt: Runtime, val spec: JSONObject, val dns: String, val protector: (Int) -> Boolean)

    private val slots = HashMap<Int, Slot>()

    @Volatile private var watcher: Thread? = null

    /** Привести набор к [specs] (ключ — локальный SOCKS-порт). Неизменившийся нетронут, лишний стоп, новый старт. */
    @Synchronized
    fun sync(specs: List<JSONObject>, dns: String, protector: (Int) -> Boolean) {
        // Duplicate ports keep the last spec; a spec without "port" lands on 0.
        val byPort = specs.associateBy { it.optInt("port") }
        for (port in slots.keys.toList()) {
            val slot = slots[port]!!
            // A port absent from specs yields null, which never equals a sig, so it is stopped
            // too.
            if (byPort[port]?.let { sig(it, dns) } != slot.sig) {
                runCatching { slot.rt.stop(STOP_MS) }  // нет в новом наборе или изменился — гасим
                slots.remove(port)
                Log.i(TAG, "stop :$port")
            }
        }
        for ((port, spec) in byPort) {
            if (port in slots) continue  // уже крутится с теми же параметрами
            // getString throws on a missing field, so an incomplete spec is logged and skipped.
            val rt = runCatching { newRuntime(spec, port, dns, protector) }.getOrElse {
                Log.w(TAG, "config :$port — ${it.message}")
                null
            } ?: continue  // порт с битым конфигом пропускаем
            slots[port] = Slot(sig(spec, dns), rt, spec, dns, protector)
            start(port, rt)
        }
        // Вотчдог поднимает остановившиеся Runtime и проверяет их SOCKS.
        if (slots.isNotEmpty()) ensureWatcher()
    }

    @Synchronized
    fun stopAll() {
        for (slot in slots.values) runCatching { slot.rt.stop(STOP_MS) }
        slots.clear()
    }

    private fun sig(spec: JSONObject, dns: String) = spec.toString() + "|" + dns

    private fun newRuntime(spec: JSONObject, port: Int, dns: String, protector: (Int) -> Boolean): Runtime =
        Runtime().also { rt ->
            rt.provider = spec.getString("provider")
            rt.transport = spec.getString("transport")
            rt.room = spec.getString("room")
            rt.key = spec.getString("key")
            rt.dns = dns
            rt.socksListenHost = "127.0.0.1"
            rt.socksPort = port
            rt.protector = object : SocketProtector {
                override fun protect(fd: Long): Boolean = protector(fd.toInt())
            }
        }

    private fun start(port: Int, rt: Runtime) {
        runCatching { rt.start() }
            .onSuccess { Log.i(TAG, "start :$port") }
            .onFailure { Log.w(TAG, "start :$port — ${it.message}"); onEvent("olc_fail", "старт :$port — ${it.message?.take(120)}") }
    }

    private fun restart(port: Int, slot: Slot) {
        runCatching { slot.rt.stop(STOP_MS) }
        // Reusing the same Runtime is attempted only once state() confirms it stopped within
        // STOP_MS.
        if (slot.rt.state() == "stopped") {  // стоп подтверждён — можно стартовать тот же
            start(port, slot.rt)
            return
        }
        // stop не уложился — поднимаем новый экземпляр с теми же параметрами
        onEvent("olc_fail", "стоп :$port завис (${slot.rt.state()}) — новый runtime")
        runCatching { newRuntime(slot.spec, port, slot.dns, slot.protector) }
            .onSuccess {
                // The replacement keeps the old sig, so the next sync() with the same spec leaves
                // it running.
                slots[port] = Slot(slot.sig, it, slot.spec, slot.dns, slot.protector)
                start(port, it)
            }
            .onFailure { Log.w(TAG, "config :$port — ${it.message}") }
    }

    /** Демон раз в WATCH_MS: поднять остановленные Runtime, раз в PROBE_EVERY итераций проверить
     *  пробой через их SOCKS. Завершается, когда слотов нет. */
    private fun ensureWatcher() {
        if (watcher?.isAlive == true) return
        val t = Thread({
            var tick = 0
            // An interrupted sleep ends the loop, and with it the watcher thread.
            while (runCatching { Thread.sleep(WATCH_MS) }.isSuccess) {
                val probeTargets = synchronized(this) {
                    // With no slots the thread exits; the next sync() that leaves slots in place
                    // starts a fresh one through ensureWatcher().
                    if (slots.isEmpty()) { watcher = null; return@Thread }
                    for ((port, slot) in slots) if (slot.rt.state() == "stopped") start(port, slot.rt)
                    if (++tick % PROBE_EVERY == 0) slots.keys.toList() else emptyList()
                }
                // Пробу — вне synchronized(this): её таймаут не должен стопорить sync()/stopAll() ядра.
                val probeResults = probeTargets.associateWith { probeSocks(it) }
                synchronized(this) {
                    for ((port, ok) in probeResults) {
                        // Между пробой в фоне и этим блоком слот мог исчезнуть — забываем его счёт.
                        val slot = slots[port]
                        if (slot == null) {
                            health.forget(port)
                            continue
                        }
                        // A restart happens only when health.onProbe says so; a single failed
                        // probe alone is not counted as enough here.
                        if (!health.onProbe(port, ok)) continue
                        Log.w(TAG, "restart :$port — SOCKS не возит трафик 2 пробы подряд")
                        onEvent("olc_restart", "SOCKS :$port не возит трафик 2 пробы подряд — перезапуск")
                        restart(port, slot)
                    }
                }
            }
        }, "olc-watch")
        // A daemon thread does not keep the process alive on its own.
        t.isDaemon = true
        t.start()
        watcher = t
    }

    /**
     * With WATCH_MS at 15 s, this probes every 60 s.
     */
    private const val PROBE_EVERY = 4   // 4 × 15 с = пробой раз в минуту, не чаще

    /** Счёт результатов проб по портам. */
    private val health = OlcHealthGate()

    /**
     * Проба SOCKS на 127.0.0.1:port: через него к 1.1.1.1:80 с HEAD /cdn-cgi/trace,
     * ответ "HTTP/" — канал возит трафик. Адрес передаётся нерезолвленным.
     */
    private fun probeSocks(port: Int): Boolean = runCatching {
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { s ->
            s.soTimeout = PROBE_TIMEOUT_MS
            // Unresolved, so the address is handed to the SOCKS server rather than resolved on the
            // device.
            s.connect(InetSocketAddress.createUnresolved("1.1.1.1", 80), PROBE_TIMEOUT_MS)
            s.getOutputStream().write(
                "HEAD /cdn-cgi/trace HTTP/1.1\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            val buf = ByteArray(5)
            var read = 0
            while (read < 5) {  // читаем до 5 байт: "HTTP/" придёт не обязательно одним куском
                val n = s.getInputStream().read(buf, read, 5 - read)
                if (n < 0) break
                read += n
            }
            // A short read or an early close gives fewer than 5 bytes and counts as a failure.
            String(buf, 0, read, Charsets.UTF_8) == "HTTP/"
        }
    }.getOrDefault(false)

    private const val WATCH_MS = 15_000L
}
