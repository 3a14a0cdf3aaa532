/*
 * Checks VlessaSubs' JSON encoding of subscription entries, its rejection of malformed blobs, how
 * it derives an entry id from a source or body, and how an entry's display name is chosen.
 */
package club.dorbedex.data

import club.dorbedex.vpn.SubscriptionMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VlessaSubsTest {
    @Test fun encodeDecodeRoundTrip() {
        val list = listOf(
            VlessaSubs.Entry("a1", "https://sub.example/s", "vless://x\nvless://y", SubscriptionMeta(title = "Mine", totalBytes = 5), 42L),
            VlessaSubs.Entry("b2", "", "body"),
        )
        assertEquals(list, VlessaSubs.decode(VlessaSubs.encode(list)))
        // Absent fields decode to empty strings, a null meta and 0L.
        assertEquals(listOf(VlessaSubs.Entry("c", "", "", null, 0L)), VlessaSubs.decode("""[{"id":"c"}]"""))
    }

    @Test fun corruptBlobGivesEmptyList() {
        assertTrue(VlessaSubs.decode(" ").isEmpty())
        assertTrue(VlessaSubs.decode("{not an array").isEmpty())
        // one entry without an id drops the whole list
        assertTrue(VlessaSubs.decode("""[{"id":"a"},{"src":"x"}]""").isEmpty())
    }

    @Test fun idForHashesSourceOrBlankSourceBody() {
        assertEquals(Integer.toHexString("https://s".hashCode()), VlessaSubs.idFor("https://s", "body"))
        assertEquals(Integer.toHexString("body".hashCode()), VlessaSubs.idFor("  ", "body"))
        // The hex is not zero-padded: two digits here, not eight.
        assertEquals("ff", VlessaSubs.idFor("\u00ff", "")) // hashCode 255
    }

    @Test fun nameIsTitleElseHostOfSource() {
        assertEquals("Mine", VlessaSubs.Entry("i", "https://h", "", SubscriptionMeta(title = "Mine")).name)
        // Without a title the name is the source's host with its port kept and its path and query
        // dropped.
        assertEquals("sub.example:8443", VlessaSubs.Entry("i", "https://sub.example:8443/p?q=1", "").name)
        // A source with no scheme still yields the part before the query.
        assertEquals("sub.example", VlessaSubs.Entry("i", "sub.example?q=1", "").name)
    }
}
