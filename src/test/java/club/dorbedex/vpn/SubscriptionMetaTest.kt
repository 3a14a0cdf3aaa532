/*
 * Checks SubscriptionMeta. fromHeaders reads response headers into usage numbers, links, flags and
 * display texts, and toJson with fromJson stores the result. movedTo, renewDue and directives
 * derive a new address, a renewal reminder and #key: value pairs. Headers are given as plain maps
 * with mixed-case names, so the tests also pin that names match regardless of case and that a
 * later duplicate wins.
 */
package club.dorbedex.vpn

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionMetaTest {
    /**
     * Builds the base64:-prefixed form that fromHeaders is expected to decode for text headers.
     */
    private fun b64(s: String) = "base64:" + Base64.getEncoder().encodeToString(s.toByteArray())

    @Test fun fromHeadersReadsUsageLinksAndFlags() {
        val m = SubscriptionMeta.fromHeaders(mapOf(
            "Subscription-Userinfo" to "upload=10; download=20;total=100;expire=1700000000;junk;x=abc;total=200",
            "PROFILE-WEB-PAGE-URL" to "http://web.example", "support-url" to " https://help.example ",
            "profile-update-interval" to " 12 ", "new-url" to "https://new.example/s",
            "new-domain" to "bad/path", "hide-settings" to "TRUE", "subscription-always-hwid-enable" to "yes",
            "notification-subs-expire" to "1", "sub-expire-button-link" to "https://pay.example",
            "sub-info-color" to " RED ",
        ))
        assertEquals(30L, m.usedBytes); assertEquals(200L, m.totalBytes); assertEquals(1700000000L, m.expireEpoch)
        // The http web page link is dropped, while the https support link is kept after trimming.
        assertNull(m.webUrl); assertEquals("https://help.example", m.supportUrl)
        assertEquals(12, m.updateHours); assertEquals("https://new.example/s", m.newUrl); assertNull(m.newDomain)
        // TRUE sets hideSettings regardless of case, yes leaves hwidRequired false, and 1 sets
        // expireNotify.
        assertTrue(m.hideSettings); assertFalse(m.hwidRequired); assertTrue(m.expireNotify)
        // The colour is trimmed and lower-cased, so " RED " becomes red.
        assertEquals("https://pay.example", m.renewUrl); assertEquals("red", m.infoColor)

        // A bare host name is accepted as newDomain, unlike bad/path above. An unknown colour
        // falls back to blue, a non-number interval gives 0, and of two title headers differing
        // only in case the later one wins.
        val d = SubscriptionMeta.fromHeaders(mapOf("new-domain" to "cdn-2.example", "sub-info-color" to "purple",
            "profile-update-interval" to "soon", "Profile-Title" to "first", "profile-title" to "second"))
        assertEquals("cdn-2.example", d.newDomain); assertEquals("blue", d.infoColor)
        assertEquals(0, d.updateHours); assertEquals("second", d.title)
        // ab is refused as a newDomain too.
        assertNull(SubscriptionMeta.fromHeaders(mapOf("new-domain" to "ab")).newDomain)
    }

    @Test fun fromHeadersDecodesTextsAndCutsThemToLimits() {
        val long = "x".repeat(500)
        val m = SubscriptionMeta.fromHeaders(mapOf("profile-title" to b64("  Мой профиль "),
            "announce" to long, "sub-info-text" to b64(long), "sub-info-button-text" to long))
        // The decoded title loses its outer spaces.
        assertEquals("Мой профиль", m.title)
        // Texts are cut to fixed lengths: announce to 400, info text to 200 after decoding, button
        // text to 25 and title to 40, each taken here from the same 500-character string.
        assertEquals(400, m.announce!!.length); assertEquals(200, m.infoText!!.length)
        assertEquals(25, m.infoButtonText!!.length)
        assertEquals(40, SubscriptionMeta.fromHeaders(mapOf("profile-title" to long)).title!!.length)
        // broken base64 and blank-after-decoding texts are dropped
        val bad = SubscriptionMeta.fromHeaders(mapOf("profile-title" to "base64:@@@", "announce" to b64("  ")))
        assertNull(bad.title); assertNull(bad.announce)
    }

    @Test fun jsonRoundTripAndTolerance() {
        val m = SubscriptionMeta("T", "https://w", "https://s", "A", 1, 2, 3, 4, "https://n", "n.example",
            "https://f", true, true, true, "https://r", "info", "green", "btn", "https://b")
        // A round trip must give an equal value both with every field set and with all defaults.
        // Blank or unparseable JSON gives null instead of throwing.
        assertEquals(m, SubscriptionMeta.fromJson(m.toJson()))
        assertEquals(SubscriptionMeta(), SubscriptionMeta.fromJson(SubscriptionMeta().toJson()))
        assertNull(SubscriptionMeta.fromJson(" ")); assertNull(SubscriptionMeta.fromJson("{oops"))
        // fromJson turns a space-only title into null but keeps the unknown colour purple, while
        // fromHeaders turns purple into blue.
        val loose = SubscriptionMeta.fromJson("""{"title":" ","infoColor":"purple"}""")!!
        assertNull(loose.title); assertEquals("purple", loose.infoColor)
    }

    @Test fun movedToPrefersNewUrlThenSwapsHost() {
        // The current URL has a port, path, query and fragment, so the host swap can be seen to
        // keep all of them.
        val cur = "https://old.example:8443/p/s?t=1#f"
        assertEquals("https://new.example/s", SubscriptionMeta(newUrl = "https://new.example/s").movedTo(cur))
        assertEquals("https://cdn.example:8443/p/s?t=1#f", SubscriptionMeta(newDomain = "cdn.example").movedTo(cur))
        // an equal newUrl stops there: newDomain is not tried
        assertNull(SubscriptionMeta(newUrl = cur, newDomain = "cdn.example").movedTo(cur))
        // movedTo also gives null when the new domain equals the current host, when the current
        // URL is http, when newUrl is http, when the current URL cannot be parsed, and when
        // nothing is set.
        assertNull(SubscriptionMeta(newDomain = "old.example").movedTo(cur))
        assertNull(SubscriptionMeta(newDomain = "cdn.example").movedTo("http://old.example/s"))
        assertNull(SubscriptionMeta(newUrl = "http://new.example/s").movedTo(cur))
        assertNull(SubscriptionMeta(newDomain = "cdn.example").movedTo("https://bad host/ s"))
        assertNull(SubscriptionMeta().movedTo(cur))
    }

    @Test fun renewDueWithinThreeDaysOrExpired() {
        val now = 1_000_000L
        val m = SubscriptionMeta(expireNotify = true, renewUrl = "https://pay")
        // renewDue(expire, now) is true when expire is at most three days (259 200 s) ahead or
        // already past: now + 259 200 passes, one second more fails.
        assertTrue(m.renewDue(now + 172_800, now))
        assertTrue(m.renewDue(now + 259_200, now))
        assertFalse(m.renewDue(now + 259_201, now))
        assertTrue(m.renewDue(now - 10, now))
        // An expire of 0 never triggers it, and a missing renewUrl or expireNotify off blocks it
        // as well.
        assertFalse(m.renewDue(0, now))
        assertFalse(m.copy(renewUrl = null).renewDue(now, now))
        assertFalse(m.copy(expireNotify = false).renewDue(now, now))
    }

    @Test fun directivesReadHashKeyValueLines() {
        // Only #-lines whose key sits before a colon count. The key is lower-cased, the value
        // keeps later colons (a:b), and the repeated upd keeps its last value. The indented line
        // with a space in its key, the line without a colon and the line with an empty key are
        // skipped.
        val text = "#Profile-Title: a:b\n  #bad key: x\n#upd: 1\n#UPD: 2\nplain: y\n#no colon\n#: z\nvless://x"
        assertEquals(mapOf("profile-title" to "a:b", "upd" to "2"), SubscriptionMeta.directives(text))
    }
}
