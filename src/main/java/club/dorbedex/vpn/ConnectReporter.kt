package club.dorbedex.vpn

import android.content.Context

/** The last connect outcome of the tunnel, kept on the device until sign-out clears it. */
object ConnectReporter {
    private const val PREFS = "connect_report"

    fun record(ctx: Context, ok: Boolean, detail: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("ok", ok).putString("detail", detail).putLong("at", System.currentTimeMillis()).apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
