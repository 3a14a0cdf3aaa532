/*
 * Exercises OlcClient and OlcBridge under Robolectric. One test sends sync, protect requests,
 * events and stop across the binder; the other checks how repeated sync calls reconcile the
 * per-port runtimes that olcRuntimes returns. The client, the bridges and eventFn are
 * process-wide, so tearDown stops and clears all three after each test.
 */
package club.dorbedex.vpn

import android.app.Application
import android.os.Looper
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.MODE_READ_WRITE
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class OlcChannelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        OlcClient.stop(app)
        OlcBridge.stopAll()
        OlcClient.eventFn = null
    }

    /**
     * A spec with all five fields; removing "key" makes it one that sync skips.
     */
    private fun spec(port: Int, room: String = "r") =
        JSONObject().put("port", port).put("provider", "p").put("transport", "t").put("room", room).put("key", "k")

    @Test
    fun binderCarriesSyncProtectEventsAndStop() {
        Device.bindOlc()
        val asked = mutableListOf<Int>()
        var allow = true
        // The protector records every request and answers with `allow` as it is at call time, so
        // flipping `allow` changes only later answers.
        OlcClient.sync(app, listOf(spec(1080)), "9.9.9.9:53") { asked += it; allow }
        // Runs the work queued on the main looper so the runtime exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val rt = olcRuntimes().getValue(1080)
        assertEquals("9.9.9.9:53 running", "${rt.dns} ${rt.state()}")

        // PROTECT as :olc sends it, a descriptor in and 1 or 0 back (OlcService's own fromFd has no
        // Robolectric stand-in).
        fun protect(): Int {
            val d = Parcel.obtain()
            val r = Parcel.obtain()
            // A real descriptor of a temp file goes into the request; both parcels are rewound
            // before the other side reads them.
            ParcelFileDescriptor.open(File.createTempFile("fd-", null), MODE_READ_WRITE).use { it.writeToParcel(d, 0) }
            d.setDataPosition(0)
            (field(OlcClient::class.java, "protector", null) as IBinder).transact(OlcService.TX_PROTECT, d, r, 0)
            r.setDataPosition(0)
            return r.readInt()
        }
        assertEquals(1, protect())
        allow = false
        assertEquals(0, protect())
        // Both requests reached the callback, so the 0 comes from its answer and not from a
        // skipped call.
        assertEquals(2, asked.size)

        // EVENT: once per code in five minutes.
        val seen = mutableListOf<String>()
        OlcClient.eventFn = { code, _ -> seen += code }
        // Fresh random codes, so no code reported in an earlier test can collide with them. The
        // second event for `a` is dropped although its second argument differs.
        val (a, b) = List(2) { UUID.randomUUID().toString() }
        OlcBridge.onEvent(a, "1")
        OlcBridge.onEvent(a, "2")
        OlcBridge.onEvent(b, "3")
        assertEquals(listOf(a, b), seen)

        // After stop, the runtime object kept from before reports stopped and the map is empty.
        OlcClient.stop(app)
        assertEquals("stopped", rt.state())
        assertTrue(olcRuntimes().isEmpty())
    }

    @Test
    fun syncRestartsChangedStopsRemovedKeepsUnchangedAndSkipsIncomplete() {
        val p: (Int) -> Boolean = { true }
        OlcBridge.sync(listOf(spec(1), spec(2), spec(3)), "d", p)
        val a = olcRuntimes()
        // Against the first call: port 1 changes its room and port 2 is unchanged. Port 3 is gone,
        // port 4 is new, and port 5 lacks a key.
        OlcBridge.sync(listOf(spec(1, "new"), spec(2), spec(4), spec(5).apply { remove("key") }), "d", p)
        val b = olcRuntimes()
        assertEquals(setOf(1, 2, 4), b.keys)
        // A changed spec replaces the runtime object, while an unchanged one keeps the very same
        // instance.
        assertNotSame(a[1], b[1])
        assertEquals("new", b.getValue(1).room)
        assertSame(a[2], b[2])
        // The replaced and removed runtimes report stopped; the current ones for ports 1, 2 and 4
        // run.
        assertEquals(listOf("stopped", "stopped", "running", "running", "running"),
            listOf(a[1], a[3], b[1], b[2], b[4]).map { it!!.state() })
    }
}
