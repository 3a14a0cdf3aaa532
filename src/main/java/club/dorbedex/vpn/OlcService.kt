package club.dorbedex.vpn

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor

/**
 * Сервис движка OLC в отдельном процессе. Главный процесс управляет им через Binder (onTransact):
 *   1 SYNC  (binder, json, dns) → OlcBridge.sync(...); reply ok.
 *   2 STOP  ()                  → OlcBridge.stopAll(); reply ok.
 * Обратные вызовы идут в binder главного процесса, полученный в SYNC:
 *   3 PROTECT (parcel fd)       → ответ int, 1 — сокет защищён.
 *   4 EVENT   (parcel act,why)  → односторонний вызов, без ответа.
 */
class OlcService : Service() {
    @Volatile private var protector: IBinder? = null   // Binder главного процесса (колбэк PROTECT/EVENT)

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                TX_SYNC -> {   // SYNC: binder главного, JSON-массив узлов, адрес DNS
                    // Replaced on every SYNC, so PROTECT and EVENT always go to the binder from
                    // the latest SYNC. It is set before setOnEvent and sync, so callbacks fired
                    // during sync already have a target.
                    protector = data.readStrongBinder()
                    OlcBridge.onEvent = ::eventRemote       // колбэк движка → главный (EVENT)
                    // A null string gives an empty node list. Malformed JSON throws out of
                    // onTransact before sync runs.
                    val nodes = org.json.JSONArray(data.readString() ?: "[]")
                    val dns = data.readString() ?: DEFAULT_DNS
                    OlcBridge.sync((0 until nodes.length()).map { nodes.getJSONObject(it) }, dns, ::protectRemote)
                }
                TX_STOP -> OlcBridge.stopAll()
                else -> return super.onTransact(code, data, reply, flags)
            }
            // Reached only for SYNC and STOP. The caller's readException then sees success.
            reply?.writeNoException()
            return true
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() { OlcBridge.stopAll(); super.onDestroy() }

    private fun protectRemote(fd: Int): Boolean {
        // Before the first SYNC there is no binder, so the socket counts as unprotected.
        val b = protector ?: return false
        val d = Parcel.obtain(); val r = Parcel.obtain()
        try {
            ParcelFileDescriptor.fromFd(fd).use { it.writeToParcel(d, 0) }    // в parcel уходит дубликат fd; сам дубликат закрывается
            // The socket is protected only if the transaction is delivered and the reply is
            // exactly 1. Any exception also yields false.
            return b.transact(TX_PROTECT, d, r, 0) && r.readInt() == 1
        } catch (e: Exception) { android.util.Log.w(TAG, "protect fd=$fd — ${e.message}"); return false }
        finally { d.recycle(); r.recycle() }
    }

    private fun eventRemote(type: String, detail: String) {
        val b = protector ?: return
        val d = Parcel.obtain()
        // One-way call: no reply parcel, and the engine thread does not wait for the main process.
        try { d.writeString(type); d.writeString(detail); b.transact(TX_EVENT, d, null, IBinder.FLAG_ONEWAY) }
        catch (e: Exception) { android.util.Log.w(TAG, "event $type — ${e.message}") }
        finally { d.recycle() }
    }

    companion object {
        private const val TAG = "OlcService"
        const val DEFAULT_DNS = "77.88.8.8:53"   // DNS, если SYNC не передал свой
        /** These must match the codes the main process sends and handles. */
        const val TX_SYNC = 1; const val TX_STOP = 2; const val TX_PROTECT = 3
        const val TX_EVENT = 4
    }
}
