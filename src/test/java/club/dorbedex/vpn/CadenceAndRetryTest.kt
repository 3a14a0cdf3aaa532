/*
 * Pins the numbers of ProbeCadence, RetryPolicy and OlcHealthGate, mostly with inputs placed on
 * either side of a threshold.
 */
package club.dorbedex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CadenceAndRetryTest {
    @Test fun probeCadenceByDropTrafficAndNetwork() {
        // With false and a third argument of 179999 the interval is 10 s; at 180000 it becomes 60
        // s. With true it is 20 s on cell and 30 s on wifi.
        assertEquals(10_000L, ProbeCadence.nextMs("cell", false, 179_999))
        assertEquals(60_000L, ProbeCadence.nextMs("cell", false, 180_000))
        assertEquals(20_000L, ProbeCadence.nextMs("cell", true, 180_000))
        assertEquals(30_000L, ProbeCadence.nextMs("wifi", true, 180_000))
    }

    @Test fun userTrafficNeedsVolumeOutsideProbeQuiet() {
        // Counting as user traffic takes at least 6000 bytes, and also the second argument at or
        // above the third: 499 against 500 fails even at a million bytes.
        assertTrue(ProbeCadence.countsAsUserTraffic(6_000, 500, 500))
        assertFalse(ProbeCadence.countsAsUserTraffic(5_999, 500, 500))
        assertFalse(ProbeCadence.countsAsUserTraffic(1_000_000, 499, 500))
        // Both quiet values add the same 8000 ms: 100 gives 8100, and the ceiling sums its three
        // inputs plus 8000, so 100 + 2000 + 5000 + 8000 = 15100.
        assertEquals(8_100L, ProbeCadence.quietAfterProbeMs(100))
        assertEquals(100L + 2_000 + 5_000 + 8_000, ProbeCadence.quietCeilingMs(100, 2_000, 5_000))
    }

    @Test fun backoffDoublesUpToTheNetworkCap() {
        // Attempts 0 and 1 both give 5000, and doubling follows from there: attempt 4 is 40000,
        // and attempt 6 is 160000 when false. The cap is 60000 when true and 300000 when false,
        // and even Int.MAX_VALUE must land on the cap.
        assertEquals(5_000L, RetryPolicy.backoffMs(0, true))
        assertEquals(5_000L, RetryPolicy.backoffMs(1, true))
        assertEquals(40_000L, RetryPolicy.backoffMs(4, true))
        assertEquals(60_000L, RetryPolicy.backoffMs(5, true))
        assertEquals(160_000L, RetryPolicy.backoffMs(6, false))
        assertEquals(300_000L, RetryPolicy.backoffMs(7, false))
        assertEquals(300_000L, RetryPolicy.backoffMs(Int.MAX_VALUE, false))
    }

    @Test fun rebuildAllowedFirstTimeOrAfterCooldown() {
        // A zero last time always allows a rebuild; otherwise 999 ms elapsed against a 1000 ms
        // cooldown refuses it and exactly 1000 allows it.
        assertTrue(RetryPolicy.rebuildAllowed(0, 5, 1_000))
        assertFalse(RetryPolicy.rebuildAllowed(10_000, 10_999, 1_000))
        assertTrue(RetryPolicy.rebuildAllowed(10_000, 11_000, 1_000))
    }

    @Test fun healthGateRestartsAfterConsecutiveFailsPerPort() {
        // Counts are kept per port: port 2's failure between port 1's two failures does not break
        // port 1's run, and the second consecutive failure on a port returns true. A success
        // clears the count, forget(2) clears port 2's count, and a threshold of 0 restarts on the
        // first failure.
        val g = OlcHealthGate()
        assertFalse(g.onProbe(1, false))
        assertFalse(g.onProbe(2, false))
        assertTrue(g.onProbe(1, false))
        assertFalse(g.onProbe(1, false)) // count starts over after a restart
        assertFalse(g.onProbe(1, true))
        assertFalse(g.onProbe(1, false))
        g.forget(2)
        assertFalse(g.onProbe(2, false))
        assertTrue(g.onProbe(2, false))
        assertTrue(OlcHealthGate(0).onProbe(3, false))
    }
}
