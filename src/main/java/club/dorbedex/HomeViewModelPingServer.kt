package club.dorbedex

import club.dorbedex.vpn.ServerPing
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Асинхронный TCP-пинг одного хоста с ограничением конкурентности через [gate].
 * Результат попадает в [_pings]; таймаут/недоступность — `-1`.
 */
suspend fun HomeViewModel.pingServer(gate: Semaphore, s: ServerPing.Item) {
    // Each probe holds a permit, so parallel pings never exceed the gate's permits.
    gate.withPermit {
        val ms = ServerPing.tcpMs(s.server, s.port) ?: -1L
        // Atomic update keeps concurrent results; a repeated tag overwrites its earlier time.
        _pings.update { it + (s.tag to ms) }
    }
}
