/*
 * Tests ServerListScreen over a HomeViewModel whose config body lists three local nodes, two on a
 * listening socket and one on a port that refuses connections, so a ping check gets both answers
 * and a failure. withHostActivity, shared with other screen tests, registers the compose host
 * activity before the compose rule starts. The tests check sorting by name and by ping, and that
 * picking a node stores its tag, shows a snackbar and calls onPicked.
 */
package club.dorbedex.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.HomeViewModel
import club.dorbedex.data.dataStore
import club.dorbedex.vpn.TunnelController
import club.dorbedex.vpn.VpnState
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Wraps [compose] so that its host, androidx's ComponentActivity, is known to the package manager
 * first: the app's manifest does not list it, and Robolectric resolves the launch through it.
 */
internal fun withHostActivity(compose: ComposeContentTestRule): TestRule = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // Runs the inner rules only after registration, so the compose rule's launch resolves.
            base.evaluate()
        }
    }
}.around(compose)

@RunWith(RobolectricTestRunner::class)
class ServerListScreenTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain = withHostActivity(rule)

    // Bound to an ephemeral port and kept open for the whole test so pings to it are answered;
    // closed in tearDown.
    private val open = ServerSocket(0)
    private lateinit var vm: HomeViewModel
    private var picked = 0

    @Before
    fun setUp() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.dataStore.edit { it.clear() }
        // A port just closed refuses the connection: "no answer".
        val closed = ServerSocket(0).use { it.localPort }
        vm = HomeViewModel(app)
        vm.repo.setConfigBody(listOf("Bravo" to open.localPort, "alpha" to closed, "Charlie" to open.localPort)
            .joinToString("\n") { (name, port) -> "vless://uuid@127.0.0.1:$port?security=none#$name" })
        rule.setContent { ServerListScreen(vm, onBack = {}, onPicked = { picked++ }) }
        // Waits for the last node so the whole list has been rendered.
        waitFor("Charlie")
    }

    @After
    fun tearDown() = open.close()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The view model's coroutines resume on the main looper, which only idling runs.
    private fun waitOnMain(done: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); done() }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun assertOrder(vararg texts: String) {
        val tops = texts.map(::top)
        // Equal only when the tops are already ascending, meaning the texts appear top to bottom
        // in the order given; the message names that order.
        assertEquals(texts.toList().toString(), tops.sorted(), tops)
    }

    @Test
    fun sortsByNameThenByPingWithUnansweredLast() {
        // By name the sort ignores case, so "alpha" comes before "Bravo", with Automatic above
        // every node.
        assertOrder("Automatic", "alpha", "Bravo", "Charlie")
        rule.onNodeWithText("Check ping").performClick()
        rule.waitUntil(10_000) { vm.pings.value.size == 3 }
        rule.onNodeWithText("No answer").assertIsDisplayed()
        // An unanswered node is recorded as -1.
        assertEquals(-1L, vm.pings.value["alpha"])
        rule.onNodeWithText("By ping").performClick()
        rule.waitForIdle()
        // Bravo and Charlie share a port, so only unanswered-last and Automatic-first are checked,
        // not their mutual order.
        assertTrue(top("alpha") > maxOf(top("Bravo"), top("Charlie")))
        assertTrue(top("Automatic") < minOf(top("Bravo"), top("Charlie")))
        rule.onNodeWithText("By name").performClick()
        rule.waitForIdle()
        assertOrder("Automatic", "alpha", "Bravo", "Charlie")
    }

    @Test
    fun pickingStoresTheTagConfirmsAndCallsOnPicked() {
        rule.onNodeWithText("Bravo").performClick()
        waitOnMain { picked == 1 }
        // The stored pick is the node's name taken from its fragment.
        assertEquals("Bravo", runBlocking { vm.repo.vlessaPick.first() })
        waitFor("List saved")

        // With the tunnel up the snackbar tells of the reconnect onPicked starts.
        TunnelController.setState(VpnState.Connected)
        try {
            rule.onNodeWithText("Automatic").performClick()
            waitOnMain { picked == 2 }
            // Choosing Automatic stores an empty pick.
            assertEquals("", runBlocking { vm.repo.vlessaPick.first() })
            waitFor("List saved. Reconnecting…")
        } finally {
            // The controller state is global, so it is put back even if an assertion fails.
            TunnelController.setState(VpnState.Disconnected)
        }
    }
}
