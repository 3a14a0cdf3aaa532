/*
 * Runs MainActivity end to end against local stub servers and checks the tunnel path from the
 * Connect button to a running service. Setup starts the servers, installs the host redirect on
 * their port, clears the DataStore and pre-accepts the agreement and routing onboarding so the
 * home screen offers Connect; teardown stops the tunnel service and servers and drops the feed
 * override. Tests poll TunnelController.state through settle, while Device helpers answer
 * permission prompts and run the service intents the app starts. Tests cover both permission
 * prompts, the notification stop action, an empty server list, a bridge node, the providers feed,
 * a location change and autoconnect.
 */
package club.dorbedex.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.HomeViewModel
import club.dorbedex.MainActivity
import club.dorbedex.data.SettingsRepository
import club.dorbedex.data.dataStore
import club.dorbedex.loadProviders
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.TunnelVpnService
import club.dorbedex.vpn.VpnState
import club.dorbedex.vpn.activate
import club.dorbedex.vpn.olcRuntimes
import club.dorbedex.vpn.runningTunnel
import club.dorbedex.vpn.settle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.Device
import stubs.HostRedirect
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class HomeTunnelTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val servers = StubServers()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = SettingsRepository(app)
    /**
     * A getter, so every read sees the controller's current state rather than a value captured at
     * construction.
     */
    private val state get() = TunnelController.state.value

    @Before
    fun setUp() = runBlocking {
        servers.start()
        HostRedirect.install(servers.port)
        app.dataStore.edit { it.clear() }
        repo.setEulaAccepted()
        repo.setRoutingOnboarded()
        // The VPN consent is given unless a test says otherwise.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Stop is an intent, so running the started services afterwards makes the service actually
        // handle it before the stubs go away.
        TunnelVpnService.stop(app)
        Device.runStartedServices()
        servers.stop()
        // Clears the feed override one test sets so it cannot affect later tests.
        HostRedirect.override("feed.example", null)
    }

    private fun connect(sub: String) {
        activate(app, servers.base, sub)
        // The agreement stored in setUp reaches the screen a moment later.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Connect").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Connect").performClick()
    }

    /**
     * Robolectric removes the intent it returns, so each call gives the next activity started.
     */
    private fun lastStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun connectAsksBothPermissionsAndRunsTheSubscriptionUntilTheNotificationStopsIt() {
        runBlocking { repo.setDns("9.9.9.9") }
        // Every state as it is set, Connecting included.
        val seen = mutableListOf<VpnState>()
        // Dispatchers.Unconfined runs the collector in the emitting thread, so a state that is
        // soon replaced is still recorded; seen[0] is the current value the flow replays on
        // collection, hence Connecting is expected at index 1.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { TunnelController.state.collect { seen += it } }
        // Overrides the consent result set in setUp, so the prompts appear and must be answered.
        Device.consentNeeded()
        connect("alpha")
        // The notification permission is asked first, then the VPN consent.
        Device.answerNotificationPermission(rule.activity, true)
        Device.answerVpnConsent(rule.activity, true)
        settle { state == VpnState.Connected }
        watch.cancel()
        assertEquals(VpnState.Connecting, seen[1])
        rule.onNodeWithText("Protected").assertIsDisplayed()
        rule.onNodeWithText("Disconnect").assertIsDisplayed()
        val svc = runningTunnel()!!
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        val box = svc.box!!
        assertTrue(box.running)
        // The generated config must carry both of alpha's nodes and the chosen DNS server as a
        // quoted string.
        listOf("Alpha-DE", "Alpha-NL", "\"9.9.9.9\"").forEach { assertTrue(it, it in box.config) }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Protected", n.extras.getCharSequence(EXTRA_TEXT).toString())

        // Fires the notification's own Disconnect action; running the services then lets the stop
        // request take effect.
        n.actions.single { it.title == "Disconnect" }.actionIntent.send()
        Device.runStartedServices()
        assertEquals(VpnState.Disconnected, state)
        assertFalse(box.running)
        assertNull(svc.box)
        assertTrue(shadowOf(svc).isForegroundStopped)
    }

    @Test
    fun refusedConsentOffersTheVpnSettings() {
        Device.consentNeeded()
        connect("alpha")
        // A denied notification permission still goes on to the VPN consent.
        Device.answerNotificationPermission(rule.activity, false)
        Device.answerVpnConsent(rule.activity, false)
        rule.onNodeWithText("VPN permission denied").assertIsDisplayed()
        rule.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, lastStarted().action)
        // A refused consent starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun bodyWithoutNodesShowsTheNoServerCard() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        activate(app, servers.base, "alpha")
        // A body with no node lines leaves the tunnel nothing to run, which shows as NoServer.
        runBlocking { repo.setConfigBody("nothing here") }
        rule.onNodeWithText("Connect").performClick()
        settle { state == VpnState.NoServer }
        rule.onNodeWithText("No server available").assertIsDisplayed()
        rule.onNodeWithText("Try now").performClick()
        assertEquals(TunnelVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        // Several nodes read "Check connection"; the sibling match picks the one on the no-server
        // card.
        rule.onNode(hasText("Check connection") and hasAnySibling(hasText("Try now"))).performClick()
        rule.onNodeWithText("Connection check").assertIsDisplayed()
    }

    @Test
    fun pickedOlcNodeRunsInTheBridgeUntilDisconnect() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Device.bindOlc()
        // Stored before connecting so the tunnel starts with that node picked.
        runBlocking { repo.setVlessaPick("Beta-OLC") }
        connect("beta")
        settle { state == VpnState.Connected && olcRuntimes().isNotEmpty() }
        val rt = olcRuntimes().getValue(servers.olcPort)
        // Joining the fields into one string checks them all in a single assertion.
        assertEquals("p1 t1 r1 k1 running", "${rt.provider} ${rt.transport} ${rt.room} ${rt.key} ${rt.state()}")

        rule.onNodeWithText("Disconnect").performClick()
        Device.runStartedServices()
        assertEquals(VpnState.Disconnected, state)
        // The runtime object still reports stopped after it has left the registry.
        assertEquals("stopped", rt.state())
        assertTrue(olcRuntimes().isEmpty())
    }

    @Test
    fun providersScreenListsTheFeedAndOpensItsLinks() {
        val vm = ViewModelProvider(rule.activity)[HomeViewModel::class.java]
        // With the feed host pointed at a closed port the load fails and the menu offers no
        // providers entry.
        HostRedirect.override("feed.example", servers.closedPort)
        runBlocking { vm.loadProviders() }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("VPN providers").assertDoesNotExist()

        HostRedirect.override("feed.example", null)
        runBlocking { vm.loadProviders() }
        rule.onNodeWithText("VPN providers").performClick()
        rule.onNodeWithText("Servers in Europe, card payments").assertIsDisplayed()
        rule.onNodeWithText("Low-cost monthly and yearly plans").assertIsDisplayed()
        // Index 1 is the second listed provider's Open button.
        rule.onAllNodesWithText("Open")[1].performClick()
        assertEquals("https://harbor-link.example/", lastStarted().let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString })
        rule.onNodeWithText("For advertising, write to ads@feed.example").performClick()
        assertEquals("mailto:ads@feed.example", lastStarted().dataString)
    }

    @Test
    fun locationIsStoredAndTheRunningTunnelRebuildsWithIt() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        connect("alpha")
        settle { state == VpnState.Connected }
        val first = runningTunnel()!!.box!!
        rule.onNodeWithText("Location: Auto").performClick()
        rule.onNodeWithText("China").performClick()
        // The reconnect runs on the screen's scope, which only the compose clock moves.
        rule.waitUntil(10_000) { Device.runStartedServices(); runningTunnel()?.box.let { it != null && it !== first } }
        // The location is stored as the code "cn" and appears quoted in the rebuilt config.
        assertEquals("cn", runBlocking { repo.locationProfile.first() })
        assertTrue("\"cn\"" in runningTunnel()!!.box!!.config)
    }

    @Test
    fun autoconnectConnectsWhenTheAppStarts() {
        activate(app, servers.base, "alpha")
        runBlocking { repo.setAutoConnect(true) }
        // Recreating the activity runs the startup path again with autoconnect on.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        settle { state == VpnState.Connected }
    }
}
