// Stand-in for the VPN core (libbox), which no package registry serves: the members the app
// calls, plain. It checks the config it is handed and moves no packets.
package io.nekohasekai.libbox

import org.json.JSONObject

object Libbox {
    fun version(): String = "stand-in"

    /** A core instance for [config] on the TUN descriptor [tunFd]; throws when the config is unusable. */
    fun newService(config: String, tunFd: Int): BoxService = BoxService(config, tunFd).also { it.check() }
}

class BoxService(val config: String, val tunFd: Int) {
    @Volatile var running = false
        private set

    /** The config must parse and name every outbound with a distinct tag. */
    internal fun check() {
        val outbounds = JSONObject(config).getJSONArray("outbounds")
        require(outbounds.length() > 0) { "no outbounds" }
        val tags = (0 until outbounds.length()).map { outbounds.getJSONObject(it).optString("tag") }
        require(tags.none { it.isBlank() }) { "outbound without tag" }
        require(tags.toSet().size == tags.size) { "duplicate outbound tag" }
    }

    fun start() { running = true }

    fun close() { running = false }
}
