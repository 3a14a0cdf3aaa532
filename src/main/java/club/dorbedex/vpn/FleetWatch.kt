package club.dorbedex.vpn

/**
 * Fleet-update discovery: pure comparison of the last seen and the live control body.
 */
object FleetWatch {
    /** Control changed iff the fetched body is a NON-blank string different from last time's.
     *  null/blank = the channel failed: never flag on an outage. */
    fun changed(seen: String, live: String?): Boolean =
        live != null && live.isNotBlank() && live != seen
}
