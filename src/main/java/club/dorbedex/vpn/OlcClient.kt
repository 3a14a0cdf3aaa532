/*
 * Keeps a bind to OlcService and sends it the current node specs, the DNS string and a callback
 * binder through raw Binder transactions. sync stores the new state first. It then binds, and the
 * push follows in onServiceConnected, or it pushes at once if already bound. An empty spec list
 * goes to stop instead. The callback binder serves calls coming back from the service: it forwards
 * throttled events to eventFn and answers protect requests through protectFn.
 */
package club.dorbedex.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиентская сторона межпроцессного канала к :olc.
 *
 * Держит bind к OlcService, передаёт туда состав olc-нод, DNS и
 * protect-колбэк через Binder. Пустой состав гасит сервис.
 */
object OlcClient {
    private const val TAG = "OlcClient"

    /**
     * Set and cleared by the connection callbacks and by stop; while it is null, push sends
     * nothing.
     */
    @Volatile private var remote: IBinder? = null
    /**
     * Stays true from a successful bindService until stop, even while the service is disconnected,
     * so sync does not bind twice.
     */
    @Volatile private var bound = false

    /** Колбэк событий (код, сообщение), приходящих из :olc. */
    @Volatile
    var eventFn: ((code: String, msg: String) -> Unit)? = null

    /** Троттлинг событий: по каждому коду не чаще раза в [EVENT_GAP_MS]. */
    private val lastEvent = HashMap<String, Long>()
    private const val EVENT_GAP_MS = 300_000L

    private val protector = object : Binder() {
        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            when (code) {
                OlcService.TX_EVENT -> {
                    // Событие из :olc: пересылаем, только если по этому коду
                    // прошло не меньше [EVENT_GAP_MS].
                    val eventCode = data.readString() ?: return true
                    val msg = data.readString().orEmpty()
                    val now = System.currentTimeMillis()
                    // The check and the update share one lock, so two events with the same code
                    // cannot both pass. For example, if one code forwards at t, a repeat at
                    // t+200000 ms is dropped and one at t+300000 ms forwards.
                    val forward = synchronized(lastEvent) {
                        (now - (lastEvent[eventCode] ?: 0L) >= EVENT_GAP_MS).also { ok ->
                            if (ok) lastEvent[eventCode] = now
                        }
                    }
                    if (forward) {
                        try {
                            eventFn?.invoke(eventCode, msg)
                        } catch (e: Throwable) {
                            // ошибка колбэка не должна ронять транзакцию
                        }
                    }
                    return true
                }
                OlcService.TX_PROTECT -> {
                    var ok = false
                    try {
                        // use closes the received descriptor after protectFn has read its number;
                        // a missing protectFn counts as a refusal.
                        ok = ParcelFileDescriptor.CREATOR.createFromParcel(data)
                            .use { protectFn?.invoke(it.fd) == true }
                    } catch (e: Throwable) {
                        // сбой protect отвечает отказом
                    }
                    reply?.writeInt(if (ok) 1 else 0)
                    return true
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            remote = service
            Log.i(TAG, "connected — push ${specs.size} spec(s)")
            // Sends the state saved by the sync call that started the bind.
            push()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true, so a reconnect runs onServiceConnected and pushes the specs again.
            remote = null
            Log.w(TAG, ":olc died — система перезапустит, состав отдам снова")
        }
    }

    @Volatile private var specs: List<JSONObject> = emptyList()
    @Volatile private var dns: String = OlcService.DEFAULT_DNS
    @Volatile private var protectFn: ((Int) -> Boolean)? = null

    /**
     * The state is saved before binding so that the later push from onServiceConnected sees it.
     */
    @Synchronized
    fun sync(ctx: Context, newSpecs: List<JSONObject>, newDns: String, protect: (Int) -> Boolean) {
        specs = newSpecs
        dns = newDns
        protectFn = protect
        if (newSpecs.isEmpty()) {
            stop(ctx)
            return
        }
        if (!bound) {
            bound = ctx.applicationContext.bindService(
                Intent(ctx, OlcService::class.java),
                conn,
                Context.BIND_AUTO_CREATE,
            )
            if (!bound) {
                Log.w(TAG, "bindService failed")
            }
            return
        }
        push()
    }

    /**
     * Полная развязка :olc: шлёт остановку подключённому сервису и снимает bind.
     */
    @Synchronized
    fun stop(ctx: Context) {
        specs = emptyList()
        val r = remote
        // Send STOP before unbinding, while the binder is still reachable. A dead binder is only
        // logged.
        if (r != null) transact(r, OlcService.TX_STOP) {}
        if (bound) {
            try {
                ctx.applicationContext.unbindService(conn)
            } catch (e: Throwable) {
                // сервис уже отвязан
            }
        }
        // Reset even if unbindService threw, so the next sync binds again.
        bound = false
        remote = null
    }

    private fun push() {
        val r = remote ?: return
        val arr = JSONArray()
        for (s in specs) arr.put(s)
        // The protector binder goes first, then all specs as one JSON array string, then DNS; the
        // service has to read them in this order.
        transact(r, OlcService.TX_SYNC) {
            it.writeStrongBinder(protector)
            it.writeString(arr.toString())
            it.writeString(dns)
        }
    }

    private fun transact(r: IBinder, code: Int, fill: (Parcel) -> Unit) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            fill(data)
            r.transact(code, data, reply, 0)
            // An exception written by the service is rethrown here and ends up only in the log
            // below.
            reply.readException()
        } catch (e: Exception) {
            Log.w(TAG, "transact $code — ${e.message}")
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
