/*
 * Checks OlcOrder's pure decisions. These are: whether a window is active or due a recheck, how
 * the recheck window grows, how nodes reorder on a cell timeout, when to run, keeping socks nodes
 * in a list, which tags form the zone, and when the zone hold ends. The fixture lists x, w1, o, w2
 * in that order, with o the only socks node and w1 and w2 the white set. `w` is WINDOW_MS, and
 * most calls place `now` one ms either side of since + w.
 */
package club.dorbedex.vpn

import club.dorbedex.vpn.AccountClient.Lead
import club.dorbedex.vpn.PathArbiter.Verdict
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OlcOrderTest {
    private fun n(tag: String, type: String = "vless") = JSONObject().put("tag", tag).put("server", tag).put("type", type)
    private val w1 = n("w1"); private val w2 = n("w2"); private val o = n("o", "socks"); private val x = n("x")
    private val nodes = listOf(x, w1, o, w2)
    private val white = setOf("w1", "w2")
    private val w = OlcOrder.WINDOW_MS

    private fun tags(l: List<JSONObject>) = l.map { it.getString("tag") }

    @Test fun activeAndRecheckAroundTheWindow() {
        // Active only while less than w has elapsed: w - 1 passes and exactly w does not. A false
        // flag or a start of 0 gives false, but hold forces true even then.
        assertTrue(OlcOrder.active(true, 1_000, 1_000 + w - 1))
        assertFalse(OlcOrder.active(true, 1_000, 1_000 + w))
        assertFalse(OlcOrder.active(false, 1_000, 1_001))
        assertFalse(OlcOrder.active(true, 0, 1))
        assertTrue(OlcOrder.active(false, 0, 1, hold = true))
        // A recheck is due at exactly the window length passed as the fourth argument, not one ms
        // before. Hold or a false flag blocks it.
        assertTrue(OlcOrder.recheckDue(true, 1_000, 1_000 + w, w))
        assertFalse(OlcOrder.recheckDue(true, 1_000, 1_000 + w - 1, w))
        assertFalse(OlcOrder.recheckDue(true, 1_000, 1_000 + w, w, hold = true))
        assertFalse(OlcOrder.recheckDue(false, 1_000, 1_000 + w, w))
    }

    @Test fun nextWindowDoublesToCeilingOrResets() {
        // A true result doubles the window, clamped to RECHECK_MAX_MS; false goes back to w.
        assertEquals(2 * w, OlcOrder.nextWindow(w, true))
        assertEquals(OlcOrder.RECHECK_MAX_MS, OlcOrder.nextWindow(OlcOrder.RECHECK_MAX_MS - 1, true))
        assertEquals(w, OlcOrder.nextWindow(OlcOrder.RECHECK_MAX_MS, false))
    }

    @Test fun leadOnCellTimeoutPutsWhiteThenOlcFirst() {
        // Both counts stay 1 and 2 here; only the lead and the cell flag vary.
        fun order(lead: Lead?, onCell: Boolean = true) = OlcOrder.leadOnCellTimeout(nodes, onCell, 1, 2, white, lead)
        // Without a lead the white nodes come first in list order, then the socks node, then the
        // rest.
        assertEquals(listOf("w1", "w2", "o", "x"), tags(order(null)))
        // A lead naming w2 puts it first, then the socks node, then the remaining white node. A
        // lead naming an unknown tag acts like no lead.
        assertEquals(listOf("w2", "o", "w1", "x"), tags(order(Lead(setOf("w2"), wb = true, hold = false))))
        assertEquals(listOf("w1", "w2", "o", "x"), tags(order(Lead(setOf("none"), wb = true, hold = false))))
        // A hold lead reorders even off cell.
        assertEquals(listOf("w1", "w2", "o", "x"), tags(order(Lead(emptySet(), wb = true, hold = true), onCell = false)))
        // A lead without wb, or no lead off cell, returns the very list passed in, not a copy.
        assertSame(nodes, order(Lead(setOf("w2"), wb = false, hold = false)))
        assertSame(nodes, order(null, onCell = false))
        val sorted = listOf(w1, o, x)
        // A list already in the target order also comes back as the same instance.
        assertSame(sorted, OlcOrder.leadOnCellTimeout(sorted, true, 1, 2, setOf("w1")))
    }

    @Test fun shouldRunForOnlyOlcHoldOrCellNeed() {
        // Cases in order: onlyOlc alone gives true, and hold alone gives true. A true first flag
        // gives true when selected, or with counts 1 and 2. A false first flag with counts 1 and 2
        // gives false even when selected. A true flag with counts 0 and 1 and nothing selected
        // gives false.
        assertTrue(OlcOrder.shouldRun(false, 0, 1, olcSelected = false, onlyOlc = true))
        assertTrue(OlcOrder.shouldRun(false, 0, 1, olcSelected = false, onlyOlc = false, hold = true))
        assertTrue(OlcOrder.shouldRun(true, 0, 1, olcSelected = true, onlyOlc = false))
        assertTrue(OlcOrder.shouldRun(true, 1, 2, olcSelected = false, onlyOlc = false))
        assertFalse(OlcOrder.shouldRun(false, 1, 2, olcSelected = true, onlyOlc = false))
        assertFalse(OlcOrder.shouldRun(true, 0, 1, olcSelected = false, onlyOlc = false))
    }

    @Test fun keepOlcAppendsMissingOlcNodes() {
        val o2 = n("o2", "socks")
        // The socks node o, present in the first list but not the second, is appended after the
        // second list's order; a list that already has every socks node comes back as the same
        // instance.
        assertEquals(listOf(x, o2, o), OlcOrder.keepOlc(listOf(o2, x, o), listOf(x, o2)))
        val kept = listOf(o, o2)
        assertSame(kept, OlcOrder.keepOlc(listOf(x, o, o2), kept))
    }

    @Test fun zoneTagsNeedWbLeadAndActiveZone() {
        val both = n("wo", "socks"); val untagged = JSONObject().put("server", "w9").put("type", "vless")
        val all = nodes + both + untagged
        val lead = Lead(setOf("w1", "wo", "w9"), wb = true, hold = false)
        // Lead matches come first in node order (w1, wo), then the socks nodes (o, wo), so wo
        // appears twice. The untagged node adds nothing, although its server is in the lead.
        assertEquals(listOf("w1", "wo", "o", "wo"), OlcOrder.zoneTags(all, true, 1, 2, lead))
        // Off cell with counts 0 and 2, a hold lead still yields the same tags.
        assertEquals(listOf("w1", "wo", "o", "wo"), OlcOrder.zoneTags(all, false, 0, 2, lead.copy(hold = true)))
        assertTrue(OlcOrder.zoneTags(all, true, 1, 2, lead.copy(wb = false)).isEmpty())
        assertTrue(OlcOrder.zoneTags(all, true, 1, 2, null).isEmpty())
        // A lead without wb, no lead at all, or off cell without hold each give an empty list.
        assertTrue(OlcOrder.zoneTags(all, false, 1, 2, lead).isEmpty())
    }

    @Test fun zoneHoldUntilEveryAddressFreshlyFails() {
        val failed = mapOf("a" to Verdict(9_000, false), "b" to Verdict(9_000, false))
        // Both addresses failed at 9000, within 5000 ms of 10000, so the hold ends. A failure at
        // 4999 is 5001 ms old, which counts as stale and keeps the hold, as do a success or a
        // missing verdict for c.
        assertFalse(OlcOrder.zoneHold(true, setOf("a", "b"), failed, 10_000, 5_000))
        assertTrue(OlcOrder.zoneHold(true, setOf("a", "b"), failed + ("b" to Verdict(4_999, false)), 10_000, 5_000))
        assertTrue(OlcOrder.zoneHold(true, setOf("a", "b"), failed + ("b" to Verdict(9_000, true)), 10_000, 5_000))
        assertTrue(OlcOrder.zoneHold(true, setOf("a", "c"), failed, 10_000, 5_000))
        // A false flag or an empty address set ends the hold regardless of verdicts.
        assertFalse(OlcOrder.zoneHold(false, setOf("c"), failed, 10_000, 5_000))
        assertFalse(OlcOrder.zoneHold(true, emptySet(), failed, 10_000, 5_000))
    }
}
