/*
 * Covers PathArbiter's verdict logic (pick, order, diverges, pinning and throttle streaks), the
 * RailBench and CdnBench strike windows, DropStreak and FleetWatch.changed. In most calls now is
 * 10000 and memory 5000, so a verdict stays fresh when its time is at least 5000.
 */
package club.dorbedex.vpn

import club.dorbedex.vpn.PathArbiter.ThrottleStreak
import club.dorbedex.vpn.PathArbiter.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RailsAndBenchesTest {
    /**
     * Verdict builders taking only the timestamp; ok means delivered and bad means failed.
     */
    private val ok = { at: Long -> Verdict(at, true) }
    private val bad = { at: Long -> Verdict(at, false) }

    @Test fun pickTakesFreshestDeliveredPath() {
        val d = mapOf("a" to ok(5_000), "b" to ok(8_000), "c" to bad(9_000), "old" to ok(1_000))
        // b is the newest delivered path; c is newer but failed, and old is stale. With only a
        // failure and a stale success left, pick gives null.
        assertEquals("b", PathArbiter.pick(d, 10_000, 5_000))
        assertNull(PathArbiter.pick(mapOf("c" to bad(9_000), "old" to ok(1_000)), 10_000, 5_000))
    }

    @Test fun orderPutsDeliveredFirstAndFailedLast() {
        val abc = listOf("a", "b", "c")
        // the verdict at 5000 is still fresh at now=10000, memory=5000
        assertEquals(listOf("b", "c", "a"), PathArbiter.order(abc, mapOf("a" to bad(5_000), "b" to ok(9_000)), 10_000, 5_000))
        // A failure at 4999 is stale, so the order stays as given.
        assertEquals(abc, PathArbiter.order(abc, mapOf("a" to bad(4_999)), 10_000, 5_000))
        // A lone failed path is still returned; order only reorders and never removes.
        assertEquals(listOf("a"), PathArbiter.order(listOf("a"), mapOf("a" to bad(9_000)), 10_000, 5_000))
    }

    @Test fun divergesNeedsTwoDistinctNonBlankPaths() {
        // Null, identical or blank paths never count as diverging.
        assertTrue(PathArbiter.diverges("a", "b"))
        assertFalse(PathArbiter.diverges("a", "a"))
        assertFalse(PathArbiter.diverges(null, "b"))
        assertFalse(PathArbiter.diverges("a", " "))
    }

    @Test fun shouldPinKeepsOrDropsAnExistingPin() {
        fun pin(d: Map<String, Verdict>, now: Long = 10_000) =
            PathArbiter.shouldPin("b", "c", d, now, 5_000, "a", 0, 60_000)
        assertEquals("a", pin(emptyMap()))
        // The pin is kept with no verdicts, and also when its only failure is stale, even though b
        // delivered and c failed.
        assertEquals("a", pin(mapOf("a" to bad(1_000), "b" to ok(9_000), "c" to bad(9_000))))
        // A fresh failure of the pinned path drops the pin.
        assertNull(pin(mapOf("a" to bad(9_000))))
        // At now 60000 the pin is dropped even with no verdicts.
        assertNull(pin(emptyMap(), now = 60_000))
    }

    @Test fun shouldPinSetsANewPinOnlyWhenMineDeliversAndTheirsFails() {
        fun pin(mine: String?, theirs: String?, d: Map<String, Verdict>) =
            PathArbiter.shouldPin(mine, theirs, d, 10_000, 5_000, null, 0, 60_000)
        // A new pin needs mine freshly delivered and theirs freshly failed. Theirs delivering, a
        // stale or missing failure, the same path on both sides, or no path of mine each give
        // null.
        assertEquals("m", pin("m", "t", mapOf("m" to ok(9_000), "t" to bad(9_000))))
        assertNull(pin("m", "t", mapOf("m" to ok(9_000), "t" to ok(9_000))))
        assertNull(pin("m", "t", mapOf("m" to ok(9_000), "t" to bad(1_000))))
        assertNull(pin("m", "t", mapOf("m" to ok(9_000))))
        assertNull(pin("m", "m", mapOf("m" to ok(9_000))))
        assertNull(pin(null, "t", mapOf("t" to bad(9_000))))
    }

    @Test fun throttleStreakContinuesWithinInclusiveWindow() {
        // A first drop starts a streak of 1 with its node, and both timestamps at 1000.
        val s1 = PathArbiter.noteThrottleDrop(ThrottleStreak(), "n1", 1_000, 60_000)
        assertEquals(ThrottleStreak(1, setOf("n1"), 1_000, 1_000), s1)
        // 61000 is exactly 60000 after the previous drop, so the streak continues: the count rises
        // to 2, the blank node is not added, and the first time stays 1000.
        val s2 = PathArbiter.noteThrottleDrop(s1, " ", 61_000, 60_000)
        assertEquals(ThrottleStreak(2, setOf("n1"), 61_000, 1_000), s2)
        // 121001 is 60001 ms after the drop at 61000, one past the window, so a new streak starts.
        assertEquals(ThrottleStreak(1, setOf("n2"), 121_001, 121_001), PathArbiter.noteThrottleDrop(s2, "n2", 121_001, 60_000))
        val s3 = PathArbiter.noteThrottleDrop(s2, "n2", 70_000, 60_000)
        // s3 has 3 drops over two nodes. Asking for 4 drops or 3 nodes fails, and moving the last
        // argument from 69000 to 69001 fails too.
        assertTrue(PathArbiter.railThrottledThrough(s3, 3, 2, 69_000))
        assertFalse(PathArbiter.railThrottledThrough(s3, 4, 2, 0))
        assertFalse(PathArbiter.railThrottledThrough(s3, 3, 3, 0))
        assertFalse(PathArbiter.railThrottledThrough(s3, 3, 2, 69_001))
    }

    @Test fun railBenchFamiliesWindowAndThreshold() {
        // backup maps to the vision family and grpc to itself; ws belongs to no family.
        assertEquals("vision", RailBench.family("backup"))
        assertEquals("grpc", RailBench.family("grpc"))
        assertNull(RailBench.family("ws"))
        val w = RailBench.WINDOW_MS
        var l = RailBench.note(emptyList(), "hy2", "de1", 0)
        // A repeat on the same node, or a freeze of another family, does not bench hy2. Two
        // distinct nodes within the window do, and a freeze exactly WINDOW_MS old is kept.
        assertFalse(RailBench.shouldBench(RailBench.note(l, "hy2", "de1", 1), "hy2"))
        assertFalse(RailBench.shouldBench(RailBench.note(l, "grpc", "nl1", 1), "hy2"))
        l = RailBench.note(l, "hy2", "nl1", w)
        assertEquals(2, l.size)
        assertTrue(RailBench.shouldBench(l, "hy2"))
        // A freeze older than WINDOW_MS is pruned when a new one is noted, leaving only the new
        // entry.
        assertEquals(listOf(RailBench.Freeze("hy2", "fi1", w + 1)), RailBench.note(l.take(1), "hy2", "fi1", w + 1))
    }

    @Test fun railBenchActiveAndFailOpenFilter() {
        // A family stays benched only while its time is after now: 101 is still active at 100, and
        // 100 is not.
        assertEquals(setOf("hy2"), RailBench.active(mapOf("hy2" to 101L, "grpc" to 100L), 100))
        val fam = { s: String -> s.substringBefore(':').ifEmpty { null } }
        val items = listOf("hy2:a", "grpc:b", ":c")
        // Items of benched families are dropped, and an item with no family is kept.
        assertEquals(listOf("grpc:b", ":c"), RailBench.filter(items, fam, setOf("hy2")))
        assertEquals(items, RailBench.filter(items, fam, emptySet()))
        // When the bench covers every family present, the list comes back whole, even though ":c"
        // alone would have survived.
        assertEquals(items, RailBench.filter(items, fam, setOf("hy2", "grpc")))
        assertEquals(listOf("hy2:a"), RailBench.filter(listOf("hy2:a"), fam, setOf("hy2")))
    }

    @Test fun cdnBenchCountsStrikesInWindow() {
        // Two strikes, at 0 and 1000, are not enough. A third at exactly WINDOW_MS still counts
        // the one at 0, so it benches; at WINDOW_MS + 1 the strike at 0 is dropped.
        var d = CdnBench.note(emptyList(), 0)
        d = CdnBench.note(d, 1_000)
        assertFalse(CdnBench.shouldBench(d))
        assertTrue(CdnBench.shouldBench(CdnBench.note(d, CdnBench.WINDOW_MS)))
        assertEquals(listOf(1_000L, CdnBench.WINDOW_MS + 1), CdnBench.note(d, CdnBench.WINDOW_MS + 1))
    }

    @Test fun dropStreakAccumulatesAndResets() {
        val s = DropStreak()
        // DropStreak keeps a running ThrottleStreak between calls: two nodes, last drop 2000,
        // first 1000.
        s.note("n1", 1_000, 60_000); s.note("n2", 2_000, 60_000)
        assertEquals(ThrottleStreak(2, setOf("n1", "n2"), 2_000, 1_000), s.snapshot())
        s.reset()
        assertEquals(ThrottleStreak(), s.snapshot())
    }

    @Test fun fleetChangedOnlyOnNewNonBlankBody() {
        // Only a new body that is neither null, blank nor equal to the old one counts as a change.
        assertTrue(FleetWatch.changed("v1", "v2"))
        assertFalse(FleetWatch.changed("v1", "v1"))
        assertFalse(FleetWatch.changed("v1", null))
        assertFalse(FleetWatch.changed("v1", "  "))
    }
}
