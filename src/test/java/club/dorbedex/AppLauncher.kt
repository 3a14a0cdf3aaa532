package club.dorbedex

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.service.quicksettings.Tile
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import club.dorbedex.data.dataStore
import club.dorbedex.vpn.field
import club.dorbedex.vpn.olcRuntimes
import club.dorbedex.vpn.runningTunnel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper
import stubs.Device
import stubs.HostRedirect
import stubs.StubServers

/**
 * Not a test (its name matches no Surefire include pattern): starts the app as the launcher does
 * (or with a VIEW link), on the stand-ins (StubServers, HostRedirect, the device shadows, Wi-Fi,
 * VPN consent needed, an empty DataStore), runs the steps and after each prints what is on screen and
 * writes a PNG (native graphics only), then what the app opened, its notifications and, while
 * the tunnel runs, what reached the core and the OLC runtimes.
 *   mvn -q test -Dtest=AppLauncher -Dapp.steps='click:Accept and continue;wait:Connect'
 *       [-Dapp.link='https://join.tunnelapp.example/activate?code=X'] [-Dapp.screenshot=target/screens/app]
 *       -Drobolectric.graphicsMode=NATIVE
 * Steps, separated by ';': click:TEXT, type:LABEL=VALUE, wait:TEXT, back, notif:yes|no, vpn:yes|no,
 * clip:TEXT, front, widget, tile, stop-server, link:URI, apps, sleep:MS, shade:ACTION, restart.
 * click, type and wait wait up to 10 s for their text (TEXT#N: the Nth on screen), in an open
 * dialog first; a step's screen is printed about 0.6 s after it. `{stub}` in a step or
 * the link becomes http://127.0.0.1:<port> of the stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val servers = StubServers()
    private lateinit var app: ActivityController<Activity>
    private val opened = mutableListOf<Intent>()
    private val anything = SemanticsMatcher("any") { true }

    @Test
    fun launch() {
        servers.start()
        try {
            HostRedirect.install(servers.port)
            Device.wifi()
            Device.consentNeeded()
            Device.bindOlc()
            runBlocking { ctx.dataStore.edit { it.clear() } }
            val link = System.getProperty("app.link").orEmpty().replace("{stub}", servers.base)
            start(if (link.isEmpty()) null else Intent(Intent.ACTION_VIEW, Uri.parse(link), ctx, MainActivity::class.java))
            try {
                show(app.get(), 0, "start")
                System.getProperty("app.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
                    .forEachIndexed { i, step ->
                        run(step.substringBefore(':'), step.substringAfter(':', "").replace("{stub}", servers.base))
                        show(app.get(), i + 1, step)
                    }
            } finally {
                app.close()
            }
        } finally {
            servers.stop()
        }
    }

    /** Starts the app with [intent], or as the launcher does. */
    private fun start(intent: Intent?) {
        val i = intent ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: error("no LAUNCHER activity in the manifest")
        // A controller, not an ActivityScenario: the scenario tracks its activity by the intent,
        // which MainActivity replaces on a new link.
        @Suppress("UNCHECKED_CAST")
        app = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
    }

    private fun notifications(): List<Notification> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    private fun run(cmd: String, arg: String) {
        when (cmd) {
            "click" -> await(arg).inView().performClick()
            "type" -> await(arg.substringBefore('='), hasSetTextAction()).inView().performTextReplacement(arg.substringAfter('='))
            "wait" -> await(arg)
            "back" -> Espresso.pressBackUnconditionally()
            "notif" -> Device.answerNotificationPermission(app.get(), arg == "yes")
            "vpn" -> Device.answerVpnConsent(app.get(), arg == "yes")
            "clip" -> ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", arg))
            // The app comes back to the front (the clipboard offer looks on resume).
            "front" -> app.pause().resume()
            "widget" -> {
                Device.placeWidget()
                println("widget: ${Device.widgetStatus()}")
                Device.tapWidget()
            }
            "tile" -> Device.tapTile().let {
                println("tile: ${it.label} | ${it.subtitle} | ${if (it.state == Tile.STATE_ACTIVE) "active" else "inactive"}")
            }
            "stop-server" -> servers.stop()
            // The singleTask activity in front gets the link paused, through onNewIntent.
            "link" -> app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg), ctx, MainActivity::class.java))
            "apps" -> Device.installApps()
            "sleep" -> idleFor(arg.toLong())
            // The notification's action, tapped in the shade.
            "shade" -> notifications().flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title == arg }
                ?.actionIntent?.send() ?: error("no notification action: $arg")
            // The app is closed and started again; settings, stand-ins and services stay.
            "restart" -> {
                app.pause().stop().destroy()
                start(null)
            }
            else -> error("unknown step: $cmd")
        }
    }

    /**
     * The first node (for TEXT#N the Nth, in screen order; nodes wholly left or right of the window,
     * as a closed drawer's items, last) with exactly that text or description,
     * else one containing it, in an open dialog first, as only the dialog can be tapped; waits up
     * to 10 s for it to show, as a user would (DataStore and HTTP answers land late).
     */
    private fun await(arg: String, and: SemanticsMatcher = anything): SemanticsNodeInteraction {
        val nth = arg.substringAfterLast('#', "").toIntOrNull()
        val t = if (nth == null) arg else arg.substringBeforeLast('#')
        val n = nth ?: 1
        val width = ctx.resources.displayMetrics.widthPixels
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            for (scope in listOf(hasAnyAncestor(isDialog()), anything))
            for (m in listOf(hasText(t) or hasContentDescription(t), hasText(t, true) or hasContentDescription(t, true))) {
                val nodes = compose.onAllNodes(and and scope and m)
                val found = nodes.fetchSemanticsNodes()
                val order = found.indices.sortedWith(compareBy({ found[it].boundsInWindow.let { b -> b.right <= 0 || b.left >= width } },
                    { found[it].positionInRoot.y }, { found[it].positionInRoot.x }))
                if (found.size >= n) return nodes[order[n - 1]]
            }
            check(System.currentTimeMillis() < end) { "not on screen after 10 s: $t" }
            Device.runStartedServices()
            idleFor(50)
        }
    }

    /** Scrolls the node into view first where it can scroll, as a user would before tapping it. */
    private fun SemanticsNodeInteraction.inView() = apply {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
    }

    /** Lets [ms] pass for the background threads (real time) and the main looper (its own clock). */
    private fun idleFor(ms: Long) {
        Thread.sleep(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    }

    private fun show(activity: Activity, n: Int, step: String) {
        // DataStore, HTTP and the tunnel work off the main looper: give them a moment to land.
        repeat(3) {
            Device.runStartedServices()
            idleFor(200)
        }
        compose.waitForIdle()
        println("step: $step")
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } }
        }
        println("on screen: $texts")
        // Every activity the app started since the last step (the VPN consent, links, settings).
        @Suppress("UNCHECKED_CAST")
        val started = field(ShadowInstrumentation::class.java, "startedActivities",
            Shadow.extract(ShadowInstrumentation.getInstrumentation())) as List<Intent>
        started.filter { i -> opened.none { it === i } }.forEach {
            opened += it
            println("opened: ${it.action} ${it.data ?: it.component?.className}")
        }
        notifications().forEach { n ->
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} ${n.actions.orEmpty().map { it.title }}")
        }
        runningTunnel()?.box?.takeIf { it.running }?.let { println("core: ${it.config}") }
        olcRuntimes().forEach { (port, rt) ->
            println("olc: $port ${rt.provider} ${rt.transport} ${rt.room} ${rt.key} ${rt.state()}")
        }
        val out = File(System.getProperty("app.screenshot", "target/screens/app").removeSuffix(".png") + "-$n.png")
        if (nativeGraphics) screenshot(activity).savePng(out)
        else if (n == 0) println("no screenshots: Robolectric graphics mode is not NATIVE (none on Arm)")
    }
}
