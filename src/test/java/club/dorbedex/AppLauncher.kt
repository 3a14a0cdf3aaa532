package club.dorbedex

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.service.quicksettings.Tile
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import club.dorbedex.data.dataStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.Device
import stubs.HostRedirect
import stubs.StubServers

/**
 * Not a test (its name matches no Surefire include pattern): starts the app as the launcher does
 * (or with a VIEW link), on the stand-ins (StubServers, HostRedirect, the device shadows, VPN
 * consent needed, an empty DataStore), runs the steps and after each prints what is on screen and
 * writes a PNG (native graphics only).
 *   mvn -q test -Dtest=AppLauncher -Dapp.steps='click:Accept;wait:Connect' [-Dapp.link='vlessa://…']
 *       [-Dapp.screenshot=target/screens/app] -Drobolectric.graphicsMode=NATIVE
 * Steps, separated by ';': click:TEXT, type:LABEL=VALUE, wait:TEXT, back, notif:yes|no, vpn:yes|no,
 * clip:TEXT, front, widget, tile, stop-server, link:URI, apps, sleep:MS.
 * `{stub}` in a step or the link becomes http://127.0.0.1:<port> of the stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val servers = StubServers()

    @Test
    fun launch() {
        servers.start()
        try {
            HostRedirect.install(servers.port)
            Device.consentNeeded()
            Device.bindOlc()
            runBlocking { ctx.dataStore.edit { it.clear() } }
            val link = System.getProperty("app.link").orEmpty().replace("{stub}", servers.base)
            val intent = if (link.isEmpty()) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: error("no LAUNCHER activity in the manifest")
            else Intent(Intent.ACTION_VIEW, Uri.parse(link), ctx, MainActivity::class.java)
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                show(scenario, 0, "start")
                System.getProperty("app.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
                    .forEachIndexed { i, step ->
                        run(scenario, step.substringBefore(':'), step.substringAfter(':', "").replace("{stub}", servers.base))
                        show(scenario, i + 1, step)
                    }
            }
        } finally {
            servers.stop()
        }
    }

    private fun run(scenario: ActivityScenario<Activity>, cmd: String, arg: String) {
        when (cmd) {
            "click" -> matching(arg)[0].performClick()
            "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('=')))[0]
                .performTextReplacement(arg.substringAfter('='))
            "wait" -> {
                val end = System.currentTimeMillis() + 10_000
                while (matching(arg).fetchSemanticsNodes().isEmpty()) {
                    check(System.currentTimeMillis() < end) { "not on screen after 10 s: $arg" }
                    Device.runStartedServices()
                    idleFor(50)
                }
            }
            "back" -> Espresso.pressBackUnconditionally()
            "notif" -> Device.answerNotificationPermission(activity(scenario), arg == "yes")
            "vpn" -> Device.answerVpnConsent(activity(scenario), arg == "yes")
            "clip" -> ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", arg))
            // Through CREATED: the user left the app and came back (pause, stop, start, resume).
            "front" -> { scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED) }
            "widget" -> {
                Device.placeWidget()
                println("widget: ${Device.widgetStatus()}")
                Device.tapWidget()
            }
            "tile" -> Device.tapTile().let {
                println("tile: ${it.label} | ${it.subtitle} | ${if (it.state == Tile.STATE_ACTIVE) "active" else "inactive"}")
            }
            "stop-server" -> servers.stop()
            // A singleTask activity in front gets the link paused, through onNewIntent.
            "link" -> {
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation()
                        .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(arg), ctx, MainActivity::class.java))
                }
                scenario.moveToState(Lifecycle.State.RESUMED)
            }
            "apps" -> Device.installApps()
            "sleep" -> idleFor(arg.toLong())
            else -> error("unknown step: $cmd")
        }
    }

    /** Nodes with exactly that text or description, else those containing it. */
    private fun matching(t: String): SemanticsNodeInteractionCollection {
        val exact = compose.onAllNodes(hasText(t) or hasContentDescription(t))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact
        else compose.onAllNodes(hasText(t, substring = true) or hasContentDescription(t, substring = true))
    }

    /** Lets [ms] pass for the background threads (real time) and the main looper (its own clock). */
    private fun idleFor(ms: Long) {
        Thread.sleep(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    }

    private fun activity(scenario: ActivityScenario<Activity>): Activity {
        var a: Activity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    private fun show(scenario: ActivityScenario<Activity>, n: Int, step: String) {
        Device.runStartedServices()
        compose.waitForIdle()
        println("step: $step")
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } }
        }
        println("on screen: $texts")
        val out = File(System.getProperty("app.screenshot", "target/screens/app").removeSuffix(".png") + "-$n.png")
        if (nativeGraphics) scenario.onActivity { screenshot(it).savePng(out) }
        else if (n == 0) println("no screenshots: Robolectric graphics mode is not NATIVE (none on Arm)")
    }
}
