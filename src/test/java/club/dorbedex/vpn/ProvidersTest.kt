/*
 * Checks Providers.parse and Providers.contact against one feed that mixes good entries with blank
 * names, blank or missing descriptions, a plain-http url, a bare number, and over-long fields.
 */
package club.dorbedex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProvidersTest {
    private val feed = """{"contact":" hi@feed.example ","providers":[
        {"name":" Alpha ","ru":"Альфа","en":"Alpha app","url":"https://a.example"},
        {"name":"Beta","ru":"Бета","en":" ","url":"https://b.example"},
        {"name":"Gamma","ru":"","en":"Gamma app","url":"https://g.example"},
        {"name":" ","url":"https://x.example"}, {"name":"Plain","url":"http://p.example"}, 7,
        {"name":"${"N".repeat(50)}","en":"${"d".repeat(300)}","url":"https://l.example"}]}"""

    @Test fun parseSkipsBadEntriesAndPicksLanguage() {
        val en = Providers.parse(feed, "en")
        // " Alpha " is trimmed. The blank-name entry, the http-only Plain and the number 7 are
        // skipped, and the 50-character name is cut to 40.
        assertEquals(listOf("Alpha", "Beta", "Gamma", "N".repeat(40)), en.map { it.name })
        // For en, Beta's blank English text falls back to its Russian text.
        assertEquals(listOf("Alpha app", "Бета", "Gamma app"), en.take(3).map { it.description })
        // The 300-character description is cut to 200.
        assertEquals(200, en[3].description.length)
        assertEquals("https://a.example", en[0].url)
        // ru keeps the Russian text even when it is blank
        assertEquals(listOf("Альфа", "Бета", ""), Providers.parse(feed, "ru").take(3).map { it.description })
        // An empty object and text that is not JSON both give an empty list instead of throwing.
        assertTrue(Providers.parse("{}", "en").isEmpty())
        assertTrue(Providers.parse("not json", "en").isEmpty())
    }

    @Test fun contactMustBeAnEmail() {
        // The address is trimmed. A host without a dot, a space in the local part, a missing key
        // and a top-level array each give null.
        assertEquals("hi@feed.example", Providers.contact(feed))
        assertNull(Providers.contact("""{"contact":"hi@localhost"}"""))
        assertNull(Providers.contact("""{"contact":"a b@c.io"}"""))
        assertNull(Providers.contact("""{}"""))
        assertNull(Providers.contact("[]"))
    }
}
