/*
 * Merges a server-sent rail/node hint into the netRails JSON under key "*", or removes that key
 * when no hint was sent. The read-modify-write is not atomic, so concurrent callers go through the
 * locked wrapper.
 */
package club.dorbedex

import club.dorbedex.vpn.AccountClient
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Записывает присланные сервером рельс/ноду в netrails под ключом "*".
 * Без hint — сбрасывает "*", если он был.
 */
suspend fun HomeViewModel.applyRailHint(hasHint: Boolean, res: AccountClient.Redeemed) {
    // A blank stored value becomes an empty object.
    val rails = repo.netRails.first().ifBlank { "{}" }.let { JSONObject(it) }
    if (!hasHint) {
        if (rails.has("*")) {
            rails.remove("*")
            repo.setNetRails(rails.toString())
        }
        return
    }
    val cur = rails.optJSONObject("*")
    // With no existing entry both sides compare against null, so a hint is written; an unchanged
    // pair skips the write.
    if (cur?.optString("rail") != res.railHint || cur?.optString("node") != res.nodeHint) {
        // Epoch seconds, stored as both ts and nodeTs.
        val now = System.currentTimeMillis() / 1000
        rails.put(
            "*", JSONObject()
                .put("rail", res.railHint).put("node", res.nodeHint)
                .put("ts", now).put("nodeTs", now).put("src", "hint")
        )
        repo.setNetRails(rails.toString())
    }
}
