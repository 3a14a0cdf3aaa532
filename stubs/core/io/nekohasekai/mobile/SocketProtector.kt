// Stand-in for the OLC engine's socket-protect callback type, which no package registry serves.
package io.nekohasekai.mobile

interface SocketProtector {
    fun protect(fd: Long): Boolean
}
