/*
 * Exercises SettingsRepository against a Robolectric context, checking both its DataStore flows
 * and the has_code flag it mirrors into a separate shared-preferences file. Each test starts from
 * empty stores, calls repository setters in sequence and reads the results back through the flows
 * with first(). The subscription tests trace how saving, activating, switching and deleting
 * entries move the active id, the served config body and the stored pick, and how a held access
 * code outranks a subscription body. The remaining tests cover what clearAccess keeps, the hwid
 * format, the LAN password, tolerance clamping and the cabinet round trip.
 */
package club.dorbedex.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.vpn.AccountClient
import club.dorbedex.vpn.SubscriptionMeta
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = SettingsRepository(context)
    private val a = VlessaSubs.Entry("a", "https://a.example/s", "bodyA")
    private val b = VlessaSubs.Entry("b", "https://b.example/s", "bodyB")

    /**
     * Wipes both the DataStore and the mirror file before every test, so no subscription, code or
     * flag from an earlier test leaks in.
     */
    @Before fun clear() = runBlocking<Unit> {
        context.dataStore.edit { it.clear() }
        context.getSharedPreferences("orden_widget", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Reads the flag straight from the preferences file rather than through the repository, so
     * each assertion checks what was actually written there; a missing key counts as false.
     */
    private val hasCode get() = context.getSharedPreferences("orden_widget", Context.MODE_PRIVATE).getBoolean("has_code", false)
    private suspend fun body() = repo.configBody.first()
    private suspend fun active() = repo.activeSubId.first()

    @Test fun saveSubActivatesFirstOrAskedAndServesBodyWithoutCode() = runBlocking {
        // Even with activate = false the first entry saved becomes active, and serving its body
        // sets the mirror flag.
        repo.saveSub(a, activate = false)
        assertEquals("a", active()); assertEquals("bodyA", body()); assertEquals(a.source, repo.subSource.first())
        assertTrue(hasCode)
        repo.setVlessaPick("tag1")
        repo.saveSub(b, activate = false)
        assertEquals("a", active()); assertEquals("bodyA", body())
        // re-saving the active sub refreshes its body and keeps the pick
        repo.saveSub(a.copy(body = "bodyA2"), activate = false)
        assertEquals("bodyA2", body()); assertEquals("tag1", repo.vlessaPick.first())
        // Re-saving moves an entry to the end of the list: [a], then [a, b], then [b, a].
        assertEquals(listOf("b", "a"), repo.subs.first().map { it.id })
        repo.saveSub(b, activate = true)
        // Activating a different entry resets the pick to empty, unlike re-saving the active one
        // above.
        assertEquals("b", active()); assertEquals("bodyB", body()); assertEquals("", repo.vlessaPick.first())
        // while a code is held the active id moves but the served body stays
        repo.setAccess("CODE", "codeCfg")
        repo.saveSub(a, activate = true)
        assertEquals("a", active()); assertEquals("codeCfg", body())
    }

    @Test fun deleteSubPromotesNextAndLastClearsBody() = runBlocking {
        repo.saveSub(a, true); repo.saveSub(b, false); repo.setVlessaPick("t")
        repo.deleteSub("a")
        // Deleting the active entry promotes the remaining one and, as with activation, resets the
        // pick.
        assertEquals("b", active()); assertEquals("bodyB", body()); assertEquals("", repo.vlessaPick.first())
        assertTrue(hasCode)
        repo.deleteSub("b")
        assertEquals("", active()); assertEquals("", body()); assertEquals("", repo.subSource.first())
        // With the last entry gone there is neither a body nor a code, so the mirror flag drops to
        // false.
        assertTrue(repo.subs.first().isEmpty()); assertFalse(hasCode)
    }

    @Test fun activateAndSwitchToSubParkTheHeldCode() = runBlocking {
        repo.saveSub(a, true); repo.saveSub(b, false)
        // An unknown id is ignored and the active entry stays a.
        repo.activateSub("missing")
        assertEquals("a", active())
        repo.activateSub("b")
        assertEquals("b", active()); assertEquals("bodyB", body())
        repo.setAccess("CODE", "codeCfg")
        repo.switchToSub("a")
        assertEquals("", repo.accessCode.first()); assertEquals("CODE", repo.parkedCode.first())
        assertEquals("a", active()); assertEquals("bodyA", body())
        // with no code held, switching parks nothing and clearAccess drops the parked one
        repo.switchToSub("b")
        // After the previous switch nothing is held, yet the parked slot is emptied rather than
        // keeping CODE.
        assertEquals("", repo.parkedCode.first()); assertEquals("bodyB", body())
    }

    @Test fun clearAccessDropsAccountStateButKeepsSubsAndDeviceSettings() = runBlocking {
        repo.saveSub(a, true)
        repo.setAccessAndCabinet("CODE", "codeCfg", CabinetInfo("pro", 1, 2, 3))
        repo.setArbPin(true); repo.setWhiteAddrs(setOf("w")); repo.setUrltestTolerance(300)
        repo.setLead(AccountClient.Lead(setOf("w"), wb = true, hold = true))
        repo.setAppRouting("include", setOf("pkg")); repo.setSelectedCountry("de"); repo.setAutoConnect(true)
        repo.setNetRails("""{"*":"x","wifi":"y"}""")
        repo.clearAccess()
        assertEquals("", repo.accessCode.first()); assertNull(repo.cabinet.first())
        assertFalse(repo.arbPin.first()); assertTrue(repo.whiteAddrs.first().isEmpty())
        assertNull(repo.lead.first()); assertEquals(0, repo.urltestTolerance.first())
        // Only the "*" entry is removed from the rails JSON; the "wifi" entry survives as device
        // state.
        assertEquals("""{"wifi":"y"}""", repo.netRails.first())
        assertEquals(listOf(a), repo.subs.first()); assertEquals("a", active()); assertEquals("bodyA", body())
        assertEquals(AppRouting("include", setOf("pkg")), repo.appRouting.first())
        assertEquals("de", repo.selectedCountry.first()); assertEquals(true, repo.autoConnect.first())
        // The subscription body is still served after the code is dropped, so the mirror flag
        // stays true.
        assertTrue(hasCode)
    }

    @Test fun hasCodeMirrorFollowsCodeAndBody() = runBlocking {
        repo.setAccess("CODE", "cfg"); assertTrue(hasCode)
        // A blank code counts as no code, even with a config present.
        repo.setAccess(" ", "cfg"); assertFalse(hasCode)
        repo.setVlessaSubscription("src", "body"); assertTrue(hasCode)
        // Likewise a blank subscription body clears the flag.
        repo.setVlessaSubscription("src", " "); assertFalse(hasCode)
        repo.setAccess("CODE", "cfg")
        context.getSharedPreferences("orden_widget", Context.MODE_PRIVATE).edit().clear().commit()
        // After the mirror file is wiped, reconciling rebuilds the flag from the stored code and
        // reports success.
        assertTrue(repo.reconcileHasCodeMirror().isSuccess); assertTrue(hasCode)
        repo.clearAccess(); assertFalse(hasCode)
    }

    @Test fun hwidIsStable32Hex() = runBlocking {
        val id = repo.hwid()
        assertTrue(id, id.matches(Regex("[0-9a-f]{32}")))
        // A fresh repository over the same context returns the same id, so the value persists
        // across instances.
        assertEquals(id, SettingsRepository(context).hwid())
    }

    @Test fun lanPasswordMintedOnceAndKept() = runBlocking {
        repo.setLan(true)
        val on = repo.vlessaOptions.first()
        assertTrue(on.allowLan); assertEquals(8, on.inboundPassword.length)
        // Turning LAN off and on again keeps the password minted the first time, so the options
        // compare equal.
        repo.setLan(false); repo.setLan(true)
        assertEquals(on, repo.vlessaOptions.first())
    }

    @Test fun urltestToleranceIsClamped() = runBlocking {
        // Values are held to 0..2000: 2500 becomes 2000, -5 becomes 0 and 700 passes unchanged.
        repo.setUrltestTolerance(2_500); assertEquals(2_000, repo.urltestTolerance.first())
        repo.setUrltestTolerance(-5); assertEquals(0, repo.urltestTolerance.first())
        repo.setUrltestTolerance(700); assertEquals(700, repo.urltestTolerance.first())
    }

    @Test fun cabinetRoundTrip() = runBlocking {
        assertNull(repo.cabinet.first())
        // Fills every field, including nested servers, metadata and a notice, so any field the
        // storage drops or renames fails the equality.
        val full = CabinetInfo("pro", 10, 20, 30, "ref1", 2, 7, "u1",
            listOf(ServerOption("s1", "Berlin", "10.0.0.1", "de", 443), ServerOption("s2", "", "", "", 0)),
            true, "2026-07", 50, 10, "5 €", SubscriptionMeta(title = "P", infoColor = "red"),
            AppNotice("n1", "Hello", "https://n.example"))
        repo.setCabinet(full); assertEquals(full, repo.cabinet.first())
        // The minimal form, with a null first field and defaults elsewhere, must round-trip too.
        val bare = CabinetInfo(null, 0, 0, 0)
        repo.setCabinet(bare); assertEquals(bare, repo.cabinet.first())
    }
}
