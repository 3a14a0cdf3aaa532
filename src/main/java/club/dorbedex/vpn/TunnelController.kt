package club.dorbedex.vpn

import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The tunnel's state as the screens, the widget and the tile show it, and the network under it. */
object TunnelController {
    private val _state = MutableStateFlow(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /** The real (non-VPN) network while the tunnel is up; probes bind to it to go around the tunnel. */
    @Volatile var underlyingNetwork: Network? = null

    fun setState(s: VpnState) { _state.value = s }
}
