/*
 * Drives AppRoutingScreen in a Compose test host with three packages installed through
 * Robolectric's package manager shadow, one of them flagged as a system app. Setup clears the
 * DataStore, builds a HomeViewModel and renders the screen with callbacks that record closing and
 * the value passed to the apply callback, then waits until the app list has loaded. Tests cover
 * sorting, choosing an app in include mode and saving, the search and system filters, and the
 * unsaved-changes prompt on back; one test calls updateSelected directly on plain state holders.
 */
package club.dorbedex.ui

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.HomeViewModel
import club.dorbedex.R
import club.dorbedex.data.AppRouting
import club.dorbedex.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppRoutingScreenTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    private val rule = createComposeRule()
    /**
     * withHostActivity registers the compose host activity before the compose rule launches it.
     */
    @get:Rule val chain = withHostActivity(rule)
    private lateinit var vm: HomeViewModel
    /**
     * Stays null until the screen calls its second callback, which lets a test tell "not applied"
     * apart from false.
     */
    private var applied: Boolean? = null
    private var closed = false
    private lateinit var back: OnBackPressedDispatcher

    @Before fun setUp() {
        runBlocking { context.dataStore.edit { it.clear() } }
        install("org.example.zeta", "Zeta", system = false)
        install("org.example.alpha", "alpha", system = false)
        install("org.example.sys", "Beta System", system = true)
        vm = HomeViewModel(context)
        rule.setContent {
            // Captured during composition so a test can fire a system back press that the screen's
            // own back handling receives.
            back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            AppRoutingScreen(vm, { closed = true }, { applied = it })
        }
        // The list shows once the apps and the stored routing are both in.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("alpha").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun install(pkg: String, label: String, system: Boolean) {
        val app = ApplicationInfo().apply {
            packageName = pkg
            // A non-localized label gives the package a display name without any resources.
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        // Registering the package through the shadow makes it visible to the package queries the
        // screen runs.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    }

    private fun text(id: Int) = context.getString(id)

    @Test fun includeOneAppAndSave() {
        // Case-insensitive by label: "alpha" before "Zeta".
        assertTrue(rule.onNodeWithText("alpha").getUnclippedBoundsInRoot().top <
            rule.onNodeWithText("Zeta").getUnclippedBoundsInRoot().top)
        // Switching to the include tab makes clicks add apps to the include set.
        rule.onNodeWithText(text(R.string.route_tab_include)).performClick()
        rule.onNodeWithText("alpha").performClick()
        rule.onNodeWithText(text(R.string.route_section_selected)).assertExists()
        rule.onNodeWithText(text(R.string.route_save)).performClick()
        rule.waitUntil(5_000) { closed }
        // Saving both closes the screen and passes true to the apply callback.
        assertEquals(true, applied)
        val stored = runBlocking { vm.repo.appRouting.first() }
        assertEquals(AppRouting("include", setOf("org.example.alpha")), stored)
    }

    @Test fun updateSelectedTouchesOnlyTheCurrentMode() {
        val mode = mutableStateOf("all")
        val include = mutableStateOf(setOf("a"))
        val exclude = mutableStateOf(setOf("b"))
        // In mode "all" neither set changes.
        updateSelected(mode, include, exclude) { it + "x" }
        assertEquals(setOf("a") to setOf("b"), include.value to exclude.value)
        mode.value = "include"
        updateSelected(mode, include, exclude) { it + "x" }
        // Only the include set gets "x"; exclude keeps "b".
        assertEquals(setOf("a", "x") to setOf("b"), include.value to exclude.value)
        mode.value = "exclude"
        updateSelected(mode, include, exclude) { it - "b" }
        // In exclude mode removing "b" empties that set while include keeps its earlier change.
        assertEquals(setOf("a", "x") to emptySet<String>(), include.value to exclude.value)
    }

    @Test fun searchAndSystemToggleFilter() {
        // System apps stay hidden until the toggle is turned on.
        rule.onNodeWithText("Beta System").assertDoesNotExist()
        rule.onNodeWithText(text(R.string.route_show_system)).performClick()
        rule.onNodeWithText("Beta System").assertExists()
        // Upper-case "ZET" still matches "Zeta", so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("ZET")
        rule.onNodeWithText("Zeta").assertExists()
        rule.onNodeWithText("alpha").assertDoesNotExist()
        // The package name matches too.
        rule.onNode(hasSetTextAction()).performTextReplacement("example.alp")
        rule.onNodeWithText("alpha").assertExists()
        rule.onNodeWithText("Zeta").assertDoesNotExist()
    }

    @Test fun backAsksOnlyWithUnsavedChanges() {
        rule.onNodeWithContentDescription(text(R.string.diag_back)).performClick()
        // With nothing changed, the toolbar back closes at once without asking.
        assertTrue(closed)
        closed = false
        // Only switching the tab counts as an unsaved change here.
        rule.onNodeWithText(text(R.string.route_tab_exclude)).performClick()
        rule.runOnIdle { back.onBackPressed() }
        rule.onNodeWithText(text(R.string.route_unsaved_title)).assertExists()
        assertFalse(closed)
        rule.onNodeWithText(text(R.string.route_exit_without_saving)).performClick()
        assertTrue(closed)
        // Leaving without saving never calls the apply callback.
        assertEquals(null, applied)
    }
}
