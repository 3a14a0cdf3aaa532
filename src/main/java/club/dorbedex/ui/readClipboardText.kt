package club.dorbedex.ui

import android.content.ClipboardManager
import android.content.Context
import club.dorbedex.HomeViewModel

/**
 * HomeScreen: lee el texto reciente del portapapeles, evitando re-sugerir el
 * mismo clip (lastClipStamp) y protegiéndose de fallos de lectura.
 */
suspend fun readClipboardText(context: Context, model: HomeViewModel): String? = try {
    val cm = context.getSystemService(ClipboardManager::class.java)
    val desc = cm?.primaryClipDescription
    val stamp = desc?.timestamp ?: 0L
    // Stamp zero means unknown, so such clips are always offered; otherwise a clip matching the
    // stored stamp is skipped.
    val fresh = desc != null &&
        desc.hasMimeType("text/*") &&
        (stamp == 0L || stamp != model.lastClipStamp)
    if (fresh) {
        model.lastClipStamp = stamp
        cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
    } else {
        null
    }
} catch (_: Throwable) {
    null
}
