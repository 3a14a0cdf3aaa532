package club.dorbedex.vpn

/**
 * Process-scoped memory of the current throttle-drop streak.
 *
 * Single lock over one immutable value: [note] is a read-modify-write on the streak; [snapshot]
 * hands the caller a state that cannot tear mid-update.
 */
class DropStreak {
    private val lock = Any()

    @Volatile
    private var state: PathArbiter.ThrottleStreak = PathArbiter.ThrottleStreak()

    /** The current streak. */
    fun snapshot(): PathArbiter.ThrottleStreak = synchronized(lock) { state }

    /** Clears the streak. */
    fun reset() {
        synchronized(lock) { state = PathArbiter.ThrottleStreak() }
    }

    /** Records a drop through [node]. */
    fun note(node: String, nowMs: Long, windowMs: Long) {
        synchronized(lock) { state = PathArbiter.noteThrottleDrop(state, node, nowMs, windowMs) }
    }
}
