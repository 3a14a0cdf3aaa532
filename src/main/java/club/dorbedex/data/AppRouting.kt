package club.dorbedex.data

/** Per-app routing: [mode] "off"/"all", "include" (only [packages] use the tunnel) or "exclude". */
data class AppRouting(val mode: String, val packages: Set<String>)
