/*
 * Robolectric tests of subscription handling on the home screen and in HomeViewModel, using URLs
 * on the stub servers. They cover adding by URL, import links, pasted config text, the clipboard
 * offer, switching, refreshing a moved subscription and removing one. They also cover the drawer
 * entries, which depend on access and on a provider feed, and a failed refresh. Fetches finish off
 * the main looper, so tests wait on DataStore reads through subs and active and on the model's
 * busy flags.
 */
package club.dorbedex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest : HomeHarness() {
    /**
     * The name picks the server's answer, as the checks below show: fail gives a fetch error and
     * empty an empty subscription.
     */
    private fun sub(name: String) = servers.base + "/sub/" + name

    @Test
    fun addByUrlListsItWithItsNoticesAndRefusesBadSources() {
        ready()
        val vm = start().vm()
        val field = rule.onNode(hasSetTextAction() and hasText(s(R.string.sub_field)))
        val add = rule.onNodeWithText(s(R.string.sub_add))
        see(s(R.string.sub_add))
        // The add button stays disabled while the field is empty.
        add.performScrollTo().assertIsNotEnabled()
        field.performTextInput(sub("alpha"))
        add.performClick()
        until { !vm.subBusy.value && subs().isNotEmpty() }
        see("Alpha")
        // The first subscription added becomes the active one.
        assertEquals(subs().single().id, active())
        // Only the text before the format placeholder is matched, since the filled-in value
        // varies.
        rule.onNodeWithText(s(R.string.sub_until).substringBefore(" %"), substring = true).assertExists()
        rule.onNodeWithText("Maintenance on Sunday night").assertExists()
        // The provider notices of the active one, with their links.
        rule.onNodeWithText(s(R.string.provider_expiring).substringBefore(" %"), substring = true).assertExists()
        for ((button, link) in listOf(s(R.string.provider_renew) to "https://alpha.example/renew",
            "See list" to "https://alpha.example/servers")) {
            rule.onNodeWithText(button).performScrollTo().performClick()
            // Each button must open exactly its own link as a VIEW intent.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to link, opened.action to opened.dataString)
        }

        rule.onNodeWithText(s(R.string.sub_add_more)).performScrollTo().performClick()
        field.performTextInput(sub("beta"))
        add.performScrollTo().performClick()
        see("Beta")
        assertEquals(listOf(sub("alpha"), sub("beta")), subs().map { it.source })

        // Each bad source must set its own error and add nothing, so two entries remain.
        for ((source, error) in listOf(sub("fail") to R.string.sub_err_fetch, sub("empty") to R.string.sub_err_empty,
            "happ://crypt4/AbCdEf" to R.string.sub_err_crypt)) {
            // Waits for the previous add to finish, so each error belongs to its own call.
            until { !vm.subBusy.value }
            vm.addSubscription(source)
            until { !vm.subBusy.value && vm.subError.value == s(error) }
        }
        assertEquals(2, subs().size)
    }

    @Test
    fun importLinkPastedLinksAndClipboardAdd() {
        ready()
        // An import link carrying the encoded subscription URL asks before adding, and the test
        // confirms with Replace.
        val sc = start("vlessa://install-config?url=" + Uri.encode(sub("alpha")))
        see(s(R.string.dlg_replace_sub_title))
        rule.onNodeWithText(s(R.string.dlg_replace)).performClick()
        val vm = sc.vm()
        until { !vm.subBusy.value && subs().any { it.source == sub("alpha") } }

        // Pasted config lines, not a URL, are stored as one subscription with an empty source.
        vm.addSubscription("vless://0b7f3c2e-1d4a-4e55-9a61-2f0c7d9e8a11@127.0.0.1:443?security=tls#T1\n" +
            "vless://0b7f3c2e-1d4a-4e55-9a61-2f0c7d9e8a11@127.0.0.1:444?security=tls#T2")
        see(s(R.string.sub_from_text))
        assertEquals("", subs().last().source)

        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", sub("beta")))
        // Dropping to CREATED and back to RESUMED resumes the activity, and the clipboard offer is
        // checked on resume.
        sc.moveToState(Lifecycle.State.CREATED)
        sc.moveToState(Lifecycle.State.RESUMED)
        see(s(R.string.clip_title))
        rule.onNodeWithText(s(R.string.sub_add)).performClick()
        until { subs().lastOrNull()?.source == sub("beta") }
    }

    @Test
    fun switchRefreshMovedAndRemove() {
        ready()
        val vm = start().vm()
        add(vm, sub("alpha"))
        add(vm, sub("moved"))
        // Destructured in the order the subscriptions were added.
        val (a, m) = subs()
        see("Moved")
        // Tapping a card makes that subscription active.
        rule.onNodeWithText("Alpha").performScrollTo().performClick()
        until { active() == a.id }

        val menus = rule.onAllNodesWithContentDescription(s(R.string.sub_settings))
        // menus[1] belongs to the second card, the moved subscription.
        menus[1].performScrollTo().performClick()
        rule.onNodeWithText(s(R.string.sub_refresh)).performClick()
        // Refresh follows the move: the stored source changes to the new location, and the name
        // becomes Beta.
        until { subs().firstOrNull { it.id == m.id }?.source == "https://sub.example/sub/beta" }
        see("Beta")

        // The first menu still belongs to Alpha, which is removed here.
        menus[0].performScrollTo().performClick()
        rule.onNodeWithText(s(R.string.sub_remove)).performClick()
        // Remove asks in a dialog whose confirm button has the same text.
        see(s(R.string.sub_remove_title))
        rule.onNodeWithText(s(R.string.sub_remove)).performClick()
        // Removing the active subscription leaves only the moved one and makes it active.
        until { subs().map { it.id } == listOf(m.id) && active() == m.id }
    }

    @Test
    fun drawerEntriesFollowAccessAndTheFeed() {
        ready()
        val sc = start()
        val vm = sc.vm()
        until { vm.providers.value.isNotEmpty() }
        // Drawer items are those under a node that has a pane title.
        val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
        fun entry(id: Int) = rule.onAllNodes(hasText(s(id)) and inDrawer)
        rule.onNodeWithContentDescription(s(R.string.menu_open)).performClick()
        entry(R.string.providers_title).assertCountEquals(1)
        // The app routing entry stays hidden until a subscription exists.
        entry(R.string.home_app_routing).assertCountEquals(0)
        for ((item, title) in listOf(R.string.set_title to R.string.set_title,
            R.string.home_check_connection to R.string.diag_title)) {
            rule.onNodeWithContentDescription(s(R.string.menu_open)).performClick()
            entry(item)[0].performClick()
            see(s(title))
            // Settings and diagnostics are full screens with no menu button; back returns home.
            rule.onAllNodesWithContentDescription(s(R.string.menu_open)).assertCountEquals(0)
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        add(vm, sub("alpha"))
        until { entry(R.string.home_app_routing).fetchSemanticsNodes().size == 1 }
        sc.close()

        // No feed: no providers entry.
        redirect("feed.example", rec.port)
        start()
        see(s(R.string.menu_open))
        until { rec.count("/vlessa/providers.json") == 1 }
        settle()
        entry(R.string.providers_title).assertCountEquals(0)
    }

    @Test
    fun clipboardOfferAndFailedMoveRules() {
        // Uses the model alone, with no activity.
        val vm = HomeViewModel(app)
        add(vm, sub("moved"))
        // The moved subscription's new host refuses connections, so refresh cannot follow the
        // move.
        redirect("sub.example", servers.closedPort)
        vm.refresh()
        until { !vm.refreshing.value }
        // A failed refresh keeps the old source and sets no error.
        assertEquals(sub("moved"), subs().single().source)
        assertNull(vm.subError.value)

        // Not offered: text that is no subscription, a saved source; offered once: a new link.
        vm.onClipboard("hello there")
        vm.onClipboard(sub("moved"))
        settle()
        assertNull(vm.clipOffer.value)
        vm.onClipboard(sub("beta"))
        until { vm.clipOffer.value == sub("beta") }
        // After dismissing, the same link is not offered again.
        vm.dismissClip()
        vm.onClipboard(sub("beta"))
        settle()
        assertNull(vm.clipOffer.value)
    }
}
