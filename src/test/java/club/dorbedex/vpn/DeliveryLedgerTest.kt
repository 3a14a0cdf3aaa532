/*
 * Feeds DeliveryLedger hand-made connection events with explicit timestamps and checks the Window
 * it reports. Nothing counts before begin, window() closes the current period and starts the next
 * at the given time, and end() stops the ledger until it is begun again. Windows are built
 * positionally; the first field is durMs.
 */
package club.dorbedex.vpn

import club.dorbedex.vpn.DeliveryLedger.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryLedgerTest {
    private val l = DeliveryLedger()

    @Test fun closeClassifiesEachConnection() {
        assertNull(l.window(0))
        l.open("x", "t", "d", 500, 0, 0) // before begin: ignored
        // The window read at 5000 therefore spans 5000 - 1000 = 4000 ms.
        l.begin(1_000)
        l.open("served", "t", "d", 100, 0, 1_000); l.traffic("served", 0, 900, 1_100)
        l.open("blocked", "t", "d", 0, 0, 1_000); l.close("blocked", 200, 0)
        l.open("empty", "t", "d", 0, 0, 1_000); l.close("empty", 0, 0)
        l.open("small", "t", "d", 199, 0, 1_000); l.close("small", 0, 0)
        l.open("untagged", null, "d", 0, 0, 1_000); l.close("untagged", 0, 0)
        l.open("probe", "t", "1.1.1.1", 0, 0, 1_000); l.close("probe", 0, 0)
        // "served" is closed twice, and the expected window holds only one close of it.
        l.close("served", 0, 0); l.close("served", 0, 0)
        // "small" is a connection without a verdict
        assertEquals(Window(4_000, 1, 1, 4, 1), l.window(5_000))
        // The first read restarted the window at 5000, so a second read at the same instant has
        // zero length and no counts.
        assertEquals(Window(0, 0, 0, 0, 0), l.window(5_000))
    }

    @Test fun sweepBlocksSilentUploadOnceAfterTenSeconds() {
        l.begin(0)
        l.open("f", "t", "d", 250, 0, 0)
        // At 9999 ms the silent 250-byte upload is not yet judged. The read at 9999 also starts a
        // new window, so the read at 10000 has a duration of 1.
        l.sweep(9_999)
        assertEquals(0, l.window(9_999)!!.blocked)
        l.sweep(10_000); l.close("f", 250, 0)
        // the flow opened in the previous window is classified in this one, and only once
        assertEquals(Window(1, 0, 1, 0, 0), l.window(10_000))
    }

    @Test fun sweepMarksAStalledBurstAsBlockedOnClose() {
        l.begin(0)
        // The two flows differ only in when the reply came, 2000 against 2001 ms after opening.
        // That single millisecond decides whether the later 128-byte upload is treated as stalled.
        l.open("s", "t", "d", 10, 0, 0); l.traffic("s", 0, 50, 2_000) // reply after 2 s
        l.traffic("s", 128, 0, 3_000)
        l.sweep(6_999)
        l.open("q", "t", "d", 10, 0, 0); l.traffic("q", 0, 50, 2_001) // slower replies: never stalls
        l.traffic("q", 128, 0, 3_000)
        l.sweep(7_000); l.sweep(20_000)
        l.close("s", 0, 0); l.close("q", 0, 0)
        assertEquals(Window(20_000, 1, 1, 2, 0), l.window(20_000))
    }

    @Test fun dueWindowIfDueAndEnd() {
        l.begin(0)
        // due turns true exactly WINDOW_MS after begin. windowIfDue returns null one ms earlier
        // and, at that instant, a window of exactly WINDOW_MS.
        assertFalse(l.due(DeliveryLedger.WINDOW_MS - 1))
        assertNull(l.windowIfDue(DeliveryLedger.WINDOW_MS - 1))
        assertTrue(l.due(DeliveryLedger.WINDOW_MS))
        assertEquals(DeliveryLedger.WINDOW_MS, l.windowIfDue(DeliveryLedger.WINDOW_MS)!!.durMs)
        l.open("a", "t", "d", 0, 0, 0)
        // After end, due stays false for any time and a second end gives null, so the ledger needs
        // a fresh begin.
        assertEquals(1, l.end(DeliveryLedger.WINDOW_MS + 5)!!.conns)
        assertFalse(l.due(Long.MAX_VALUE))
        assertNull(l.end(0))
    }

    @Test fun resetAndSleepDropOpenFlows() {
        l.begin(0)
        // Both reset and slept forget the open flow, so the later close of 300 bytes is not
        // classified; only the two opens are counted.
        l.open("a", "t", "d", 300, 0, 0); l.reset(); l.close("a", 300, 0)
        l.open("b", "t", "d", 300, 0, 0); l.slept(); l.sweep(60_000); l.close("b", 300, 0)
        assertEquals(Window(1, 0, 0, 2, 0), l.window(1))
    }

    @Test fun flowsBeyondTheCapAreNotStored() {
        l.begin(0)
        // Of 1100 opens only 1024 are kept, so the window counts 1024 connections.
        repeat(1_100) { l.open("f$it", "t", "d", 0, 0, 0) }
        assertEquals(1_024, l.window(0)!!.conns)
    }
}
