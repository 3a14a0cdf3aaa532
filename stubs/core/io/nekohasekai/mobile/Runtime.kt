// Stand-in for the OLC engine's runtime, which no package registry serves: the members OlcBridge
// calls, plain. It keeps its settings and its state and carries no traffic.
package io.nekohasekai.mobile

class Runtime {
    var provider: String = ""
    var transport: String = ""
    var room: String = ""
    var key: String = ""
    var dns: String = ""
    var socksListenHost: String = ""
    var socksPort: Int = 0
    var protector: SocketProtector? = null

    @Volatile private var state = "stopped"

    fun start() {
        require(socksPort in 1..65535) { "bad port $socksPort" }
        state = "running"
    }

    fun stop(timeoutMs: Long) { state = "stopped" }

    /** "running" or "stopped". */
    fun state(): String = state
}
