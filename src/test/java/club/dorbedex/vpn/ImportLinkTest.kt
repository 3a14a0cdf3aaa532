/*
 * Checks ImportLink.extractUrl on three kinds of link: query-style links with a url parameter,
 * path-style links whose body follows a prefix, and bare links. isEncryptedHapp is tested on its
 * own. `enc` is the percent-encoded form of the URL the tests expect back, so decoding is checked
 * end to end.
 */
package club.dorbedex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ImportLinkTest {
    private val enc = "https%3A%2F%2Fsub.example%2Fs%3Fa%3D1"

    @Test fun queryStyleDecodesUrlParameter() {
        // Surrounding spaces and the #Label fragment are dropped before the url parameter is
        // decoded.
        assertEquals("https://sub.example/s?a=1", ImportLink.extractUrl(" vlessa://install-config?url=$enc#Label "))
        // A link without a url parameter, or with no query at all, gives null.
        assertNull(ImportLink.extractUrl("clash://install-config?name=x"))
        assertNull(ImportLink.extractUrl("karing://install-config"))
        // only http(s) survives
        assertNull(ImportLink.extractUrl("sing-box://import-remote-profile?url=ftp%3A%2F%2Fsub.example"))
    }

    @Test fun pathStyleAcceptsEncodedOrBareBody() {
        // The fragment is cut off and the encoded body decoded, giving the same URL as the query
        // form.
        assertEquals("https://sub.example/s?a=1", ImportLink.extractUrl("happ://add/$enc#Me"))
        // undecodable percent escapes fall back to the raw body
        assertEquals("https://sub.example/%zz", ImportLink.extractUrl("happ://add/https://sub.example/%zz"))
        // A body that is not an http(s) URL gives null.
        assertNull(ImportLink.extractUrl("happ://add/not-a-url"))
    }

    @Test fun emptyPathPrefixMatchesAnyOtherLink() {
        // The blank entry of pathStyle matches every link, so a bare URL passes through as its body.
        assertEquals("http://sub.example/x", ImportLink.extractUrl("http://sub.example/x#t"))
        // Only http(s) bodies pass, so an unknown scheme gives null.
        assertNull(ImportLink.extractUrl("unknown://sub.example/x"))
    }

    @Test fun encryptedHappIsRecognised() {
        // Leading whitespace is tolerated; only the crypt3 path counts, not add.
        assertTrue(ImportLink.isEncryptedHapp("  happ://crypt3/abc"))
        assertFalse(ImportLink.isEncryptedHapp("happ://add/abc"))
    }
}
