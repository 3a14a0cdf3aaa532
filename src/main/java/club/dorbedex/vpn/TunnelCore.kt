package club.dorbedex.vpn

import io.nekohasekai.libbox.Libbox

object TunnelCore {

    /**
     * Delegates straight to Libbox, so the string comes from the core.
     */
    fun version(): String = Libbox.version()
}
