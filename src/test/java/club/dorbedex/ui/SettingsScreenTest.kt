/*
 * Drives the settings screen under Robolectric against the real preferences store and checks two
 * things: each change reaches the store through the view model's repository, and it shows again
 * after a remount with a fresh HomeViewModel. setUp clears the store, then builds the view model,
 * then mounts the screen behind the `open` state flag, so flipping that flag takes the composable
 * out and puts it back. Every change the screen reports bumps `changed` through onChanged. The
 * test waits for the expected count before it reads the store, so a read never runs ahead of the
 * write it checks.
 */
package club.dorbedex.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.HomeViewModel
import club.dorbedex.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain = withHostActivity(rule)

    private lateinit var vm: HomeViewModel
    private var changed = 0
    /**
     * Compose state, so setting it recomposes the content given in setUp; false removes
     * SettingsScreen from the composition entirely.
     */
    private var open by mutableStateOf(true)

    @Before
    fun setUp() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Clearing before the view model is built keeps values written by an earlier test from
        // being loaded into this one.
        app.dataStore.edit { it.clear() }
        vm = HomeViewModel(app)
        // The lambda reads `vm` at composition time, so swapping `vm` while `open` is false makes
        // the next mount use the new view model.
        rule.setContent { if (open) SettingsScreen(vm, onBack = {}, onChanged = { changed++ }) }
    }

    /**
     * Polls for up to 5000 ms, letting recomposition settle on each poll before `done` reads the
     * counter.
     */
    private fun waitOnMain(done: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); done() }

    /**
     * Blocks the test thread until the flow gives its current value.
     */
    private fun options() = runBlocking { vm.repo.vlessaOptions.first() }

    @Test
    fun changesAreStoredAndShownOnReopening() {
        rule.onNode(hasSetTextAction() and hasText("DNS server")).performTextInput("9.9.9.9")
        // More than one node carries the text Save; the first one in tree order is clicked.
        rule.onAllNodesWithText("Save")[0].performClick()
        waitOnMain { changed == 1 }
        assertEquals("9.9.9.9", options().dns)

        rule.onNodeWithText("Share in local network").performClick()
        waitOnMain { changed == 2 }
        val pass = options().inboundPassword
        // Enabling sharing gives a stored password of exactly 8 characters, which then appears
        // inside the share line together with the user name and port.
        assertEquals(8, pass.length)
        rule.onNodeWithText("vlessa · $pass · 2080").assertIsDisplayed()
        rule.onNodeWithText("On the other device", substring = true).assertIsDisplayed()

        // The option lies below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("China").performScrollTo().performClick()
        waitOnMain { changed == 3 }
        assertEquals("cn", runBlocking { vm.repo.locationProfile.first() })

        // Reopened with a fresh view model, so what shows comes from the store.
        open = false
        // Lets the old screen leave the composition before the view model is replaced.
        rule.waitForIdle()
        vm = HomeViewModel(ApplicationProvider.getApplicationContext())
        open = true
        // The field now holds the DNS value loaded from the store, not text typed in this session.
        rule.onNode(hasSetTextAction() and hasText("9.9.9.9")).assertExists()
        rule.onNodeWithText("Share in local network").assertIsOn()
        rule.onNodeWithText("vlessa · $pass · 2080").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("China").performScrollTo().assertIsSelected()
    }
}
