/*
 * Holds the ping tests' shared helpers and checks the latency display. Responder echoes on a
 * loopback port over UDP and TCP and counts what arrives; speedOf, dotOf and pingsDone read the
 * locations rows and the probe threads. RegionPingTest gives one region an answering responder and
 * another a silent one. It then checks that the round trip stored in the cache matches the row's
 * text and indicator, and that the silent region shows the timeout label and the poor indicator.
 */
package app.lorlavo.vpn.free.ping

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.widget.RegionItemView
import core.lib.backend.BackendStandIn
import core.lib.subscription.ServerConfigCache
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** A VPN server's port on 127.0.0.1, UDP and TCP: echoes what it receives after delayMs, or stays silent. */
class Responder(private val answer: Boolean = true, private val delayMs: Long = 0) : Closeable {
    /**
     * Loopback only, on a free port; the UDP socket takes the same port number, so one instance
     * serves both protocols.
     */
    private val tcp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val udp = DatagramSocket(tcp.localPort, InetAddress.getLoopbackAddress())
    val port: Int get() = tcp.localPort
    val received = AtomicInteger()

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(1500)
            // runCatching keeps the loop alive through errors; after close, receive throws and the
            // isClosed check ends the loop.
            while (!udp.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size).also { udp.receive(it) }
                // The reply goes back to the sender's address with exactly the bytes received.
                reply { udp.send(DatagramPacket(p.data, p.length, p.socketAddress)) }
            }
        }
        thread(isDaemon = true) {
            while (!tcp.isClosed) runCatching {
                // Each TCP connection gets its own thread, which echoes read after read until the
                // peer closes and read returns -1.
                tcp.accept().let { s -> thread(isDaemon = true) { s.use {
                    val buf = ByteArray(1500)
                    while (true) { val n = it.getInputStream().read(buf); if (n < 0) break; reply { it.getOutputStream().write(buf, 0, n) } }
                } } }
            }
        }
    }

    /**
     * Every datagram or read counts in received, even when silent; an answering responder waits
     * delayMs before each send.
     */
    private fun reply(send: () -> Unit) {
        received.incrementAndGet()
        if (answer) { Thread.sleep(delayMs); send() }
    }

    fun instance(protocol: String) = BackendStandIn.Instance("127.0.0.1", port, protocol, 10)

    override fun close() { tcp.close(); udp.close() }
}

/** The region's latency text on the locations page, or null while its result is hidden. */
internal fun speedOf(main: Activity, regionId: String): String? {
    val list = main.findViewById<RecyclerView>(R.id.list_view)
    // Only rows currently laid out as children of the list are searched, so a row that is not on
    // screen also gives null.
    val row = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<RegionItemView>()
        .firstOrNull { it.mRegions.region.region_id == regionId } ?: return null
    if (row.findViewById<View>(R.id.speed_layout).visibility != View.VISIBLE) return null
    return row.findViewById<TextView>(R.id.tv_speed_result).text.toString()
}

internal fun dotOf(main: Activity, regionId: String): Int {
    val list = main.findViewById<RecyclerView>(R.id.list_view)
    // Unlike speedOf, this throws when the row is not on screen.
    val row = (0 until list.childCount).map { list.getChildAt(it) as? RegionItemView }.first { it?.mRegions?.region?.region_id == regionId }!!
    // The indicator is identified by the drawable resource its background was created from.
    return shadowOf(row.findViewById<View>(R.id.speed_point).background).createdFromResId
}

/**
 * True once no live thread named PingTask remains.
 */
internal fun pingsDone() = Thread.getAllStackTraces().keys.none { it.name == "PingTask" && it.isAlive }

/** The locations page measures each region once the server list is loaded. */
class RegionPingTest : AppTest() {

    companion object {
        val answering = Responder()
        val silent = Responder(answer = false)

        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            backend.setRegions(listOf(
                BackendStandIn.Region(false, "us-ny", "New York", "US", listOf(answering.instance("udp"))),
                BackendStandIn.Region(false, "fr-par", "Paris", "FR", listOf(silent.instance("udp")))
            ), 3600000, 0)
        }

        @AfterClass
        @JvmStatic
        fun closeResponders() { answering.close(); silent.close() }
    }

    @Test
    fun locationsShowRoundTripOrTimeout() {
        val main = launch(LorlavoMainActivityNew::class.java)
        main.findViewById<ViewPager>(R.id.contentViewPager).setCurrentItem(0, false)
        idleUntil { speedOf(main, "us-ny") != null && speedOf(main, "fr-par") != null }

        // The round trip stored on the first us-ny instance in the cached config must be the one
        // displayed.
        val server = ServerConfigCache.cachedConfig!!.servers!!.first { it.region_id == "us-ny" }.instances[0]
        assertTrue(server.avgRtt > 0)
        assertEquals("${server.avgRtt} ms", speedOf(main, "us-ny"))
        assertEquals(R.drawable.locations_server_indicator_good, dotOf(main, "us-ny"))
        assertEquals(main.getString(R.string.locations_label_timeout), speedOf(main, "fr-par"))
        assertEquals(R.drawable.locations_server_indicator_poor, dotOf(main, "fr-par"))
        // The silent responder did receive the probe, so its timeout comes from the missing answer
        // and not from a missing probe.
        assertTrue(silent.received.get() > 0)
    }
}
