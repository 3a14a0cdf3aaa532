/*
 * Shared fixture for the Robolectric home-screen tests. Recorder is a small HTTP server that logs
 * requests and answers with codes the test can set. HomeHarness gives each test a cleared
 * DataStore, running stub servers and Recorder, and API hosts redirected to the stub servers. It
 * also has helpers to launch MainActivity, reach its HomeViewModel and wait while idling the main
 * looper. up runs before each test; down undoes every override made through redirect, so none
 * leaks into the next test.
 */
package club.dorbedex

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import club.dorbedex.data.SettingsRepository
import club.dorbedex.data.dataStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.HostRedirect
import stubs.StubServers

/** A local server that notes each request ("path body") and answers /api/redeem with [status], /api/version with [version]. */
class Recorder {
    /**
     * Volatile because the test thread sets these while the server thread reads them on each
     * request.
     */
    @Volatile var status = 404
    @Volatile var version = 120
    /**
     * Thread-safe, because the test thread reads and clears it while the server thread appends.
     */
    val seen = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, read back through port.
     */
    private val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = s.address.port

    fun start() {
        s.createContext("/") { x ->
            seen += x.requestURI.path + " " + x.requestBody.readBytes().decodeToString()
            // Any other path gets 404 with an empty JSON body.
            val (code, out) = when (x.requestURI.path) {
                "/api/version" -> 200 to """{"code":$version,"name":"v$version","url":"https://get.example/"}"""
                "/api/redeem" -> status to "{}"
                else -> 404 to "{}"
            }
            // The content length is the string length, which equals the byte count for these ASCII
            // bodies.
            x.sendResponseHeaders(code, out.length.toLong())
            x.responseBody.write(out.toByteArray())
            x.close()
        }
        s.start()
    }

    fun stop() = s.stop(0)
    /**
     * The trailing space makes "/api/redeem" match "/api/redeem {...}" but not a longer path with
     * the same prefix.
     */
    fun count(path: String) = seen.count { it.startsWith("$path ") }
}

/** Fresh store, the stand-ins and a recorder for every test; the real MainActivity on demand. */
abstract class HomeHarness {
    @get:Rule
    val rule = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val repo = SettingsRepository(app)
    val servers = StubServers()
    val rec = Recorder()
    /**
     * Hosts overridden through redirect, so down can reset each one.
     */
    private val moved = mutableListOf<String>()

    @Before
    fun up() = runBlocking {
        app.dataStore.edit { it.clear() }
        servers.start()
        rec.start()
        HostRedirect.install(servers.port)
    }

    @After
    fun down() {
        moved.forEach { HostRedirect.override(it, null) }
        servers.stop()
        rec.stop()
    }

    fun s(id: Int): String = app.getString(id)
    fun redirect(host: String, port: Int) { moved += host; HostRedirect.override(host, port) }

    /** Agreement accepted and the routing prompt seen, as for a returning user. */
    fun ready() = runBlocking { repo.setEulaAccepted(); repo.setRoutingOnboarded() }

    /**
     * Without a link this is a plain launch; with one, it is a VIEW intent, as from a tapped link.
     */
    fun start(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } })

    fun ActivityScenario<MainActivity>.vm(): HomeViewModel {
        var v: HomeViewModel? = null
        // ViewModelProvider on the activity returns the instance the screen already uses, not a
        // new one.
        onActivity { v = ViewModelProvider(it)[HomeViewModel::class.java] }
        return v!!
    }

    /**
     * Idles the main looper before each check so posted work runs; fails after 10 s.
     */
    fun until(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    fun see(t: String) = until { rule.onAllNodes(hasText(t) or hasContentDescription(t)).fetchSemanticsNodes().isNotEmpty() }

    /** Half a second for anything that would still happen. */
    fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Each call blocks once for the current stored value.
     */
    fun subs() = runBlocking { repo.subs.first() }
    fun active() = runBlocking { repo.activeSubId.first() }

    fun add(vm: HomeViewModel, url: String) {
        vm.addSubscription(url)
        // Waits until the add has finished and the source is stored, so later reads see it.
        until { !vm.subBusy.value && subs().any { it.source == url } }
    }
}
