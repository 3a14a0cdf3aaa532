/*
 * Robolectric tests of account features against the stub servers and the Recorder from
 * HomeHarness. They cover redeeming an access code from the field or from an activation link, the
 * update notice and its snooze, the server step of diagnostics, and how redeem answers map to
 * failures across the API hosts. Each test drives the real MainActivity, HomeViewModel or
 * AccountClient. It then waits on what the screen shows or on the requests the Recorder counted.
 */
package club.dorbedex

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import club.dorbedex.vpn.AccountClient
import club.dorbedex.vpn.AccountClient.Failure
import club.dorbedex.vpn.Diagnostics
import club.dorbedex.vpn.TunnelConfig
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device
import stubs.HostRedirect

@RunWith(RobolectricTestRunner::class)
class AccountTest : HomeHarness() {

    @Test
    fun typedCodeShowsTheRefusalAndServerDown() {
        val vm = start().vm()
        see(s(R.string.eula_accept))
        rule.onNodeWithText(s(R.string.eula_accept)).performScrollTo().performClick()
        see(s(R.string.home_activate))
        val activate = rule.onNodeWithText(s(R.string.home_activate))
        activate.performScrollTo().assertIsNotEnabled()
        // A code of only spaces must not start activation, matching the disabled button.
        vm.redeem("  ")
        assertFalse(vm.activating.value)

        // The stub servers answer this code as not found; once they are stopped, the same tap
        // shows the server-down error.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.home_access_code))).performTextInput("abc12")
        activate.performScrollTo().performClick()
        see(s(R.string.err_code_not_found))
        servers.stop()
        activate.performClick()
        see(s(R.string.err_server_down))
    }

    @Test
    fun activationLinkRedeemsOnlyItsOwnLinks() {
        ready()
        // Sends the API hosts to the Recorder, so its counts show which launches made redeem
        // calls.
        HostRedirect.install(rec.port)
        // A foreign host, a wrong path and a link without a code must all be ignored.
        val ignored = listOf("https://other.example/activate?code=abc12",
            "https://join.tunnelapp.example/join?code=abc12", "https://join.tunnelapp.example/activate")
            .map { start(it) }
        // Each launch asks for the version once, so three version requests mean all three have
        // finished their startup calls before redeem is counted.
        until { rec.count("/api/version") == 3 }
        settle()
        assertEquals(0, rec.count("/api/redeem"))
        ignored.forEach { it.close() }

        start("https://join.tunnelapp.example/activate?code=abc12")
        see(s(R.string.err_code_not_found))
        // The code is sent upper-cased: the abc12 in the link arrives as ABC12.
        assertEquals(listOf("ABC12"), rec.seen.filter { it.startsWith("/api/redeem ") }
            .map { JSONObject(it.substringAfter(' ')).getString("code") })
    }

    @Test
    fun updateNoticeShowsSnoozesAndSkipsNoNewerVersion() {
        ready()
        start()
        // The stub servers offer version code 120 under the name shown here.
        val banner = app.getString(R.string.home_update_available, "3.1.0")
        see(banner)
        rule.onNodeWithText(s(R.string.home_later)).performClick()
        // Later stores the offered code as snoozed, and the banner goes away.
        until { runBlocking { repo.updateSnoozedCode.first() } == 120 }
        rule.onAllNodesWithText(banner).assertCountEquals(0)

        // A fresh model asks again: the snoozed 120 and the not newer 110 show nothing, 121 does.
        HostRedirect.install(rec.port)
        for (v in listOf(120, 110, 121)) {
            rec.version = v
            rec.seen.clear()
            // A new HomeViewModel asks for the version with no call from the test; clearing seen
            // first makes one request mean this model's.
            val m = HomeViewModel(app)
            until { rec.count("/api/version") == 1 }
            settle()
            if (v == 121) assertEquals(121, m.update.value?.code) else assertNull(m.update.value)
        }
    }

    @Test
    fun diagnosticsServerStepFollowsTheServer() = runBlocking {
        Device.wifi()
        assertEquals(120, AccountClient.latestVersion()?.code)
        val up = Diagnostics.run(app, tunnelUp = false, null) {}
        // steps[1] is the server step: with the stub servers up it passes, and the verdict says
        // the network is fine with the VPN off.
        assertEquals(Diagnostics.Status.OK, up.steps[1].status)
        assertEquals(s(R.string.diag_vpn_off_ok_net), up.verdict)
        servers.stop()
        val down = Diagnostics.run(app, tunnelUp = false, null) {}
        assertEquals(Diagnostics.Status.FAIL, down.steps[1].status)
        assertEquals(s(R.string.diag_vpn_off_server_down), down.verdict)
    }

    @Test
    fun redeemAnswersMapToResultsAndHostsFailOver() {
        HostRedirect.install(rec.port)
        // Sets the Recorder's redeem status, clears its log and returns the failure, or null when
        // redeem did not fail.
        fun redeem(status: Int): Failure? {
            rec.status = status
            rec.seen.clear()
            return (AccountClient.redeemDetailed("X", null) as? AccountClient.RedeemResult.Failed)?.failure
        }
        // 200 with a body that is no redeem answer is Unknown; a 5xx tries every host, then ServerDown.
        val statuses = listOf(404, 403, 409, 400, 200, 503)
        assertEquals(listOf(Failure.NotFound, Failure.Blocked, Failure.DeviceLimit, Failure.Unknown, Failure.Unknown,
            Failure.ServerDown), statuses.map { redeem(it) })
        // seen is cleared before each call, so this counts only the 503 round: one request per
        // host.
        assertEquals(TunnelConfig.apiHosts.size, rec.count("/api/redeem"))

        // The first host not answering: the next one does.
        redirect(URL(TunnelConfig.apiHosts[0]).host, servers.closedPort)
        assertEquals(Failure.NotFound, redeem(404))
        assertEquals(1, rec.count("/api/redeem"))
        // Version lookups fail over the same way and get the Recorder's default 120.
        assertEquals(120, AccountClient.latestVersion()?.code)
    }
}
