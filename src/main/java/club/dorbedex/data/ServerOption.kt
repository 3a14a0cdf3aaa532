package club.dorbedex.data

/** One server of the cabinet: id, shown label, address, country slug and port. */
data class ServerOption(val id: String, val label: String, val ip: String, val country: String, val port: Int)
