/*
 * Drives single TCP and UDP latency testers by hand on a java.nio Selector against local servers,
 * and checks the measured round-trip time, the failure count, and that each tester closes its
 * channel. Responder answers both protocols; a bare ServerSocket that reads the probe and then
 * closes gives the failure case.
 */
package core.lib.speedtest

import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.ping.Responder
import core.lib.subscription.VpnServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.channels.Channel
import java.nio.channels.Selector
import kotlin.concurrent.thread

/** One server's latency test on a selector, driven as PingTask drives it. */
class SpeedTesterTest : AppTest() {

    private fun task(protocol: String, port: Int) =
        SpeedTestTask(VpnServer("r", "127.0.0.1", port, protocol, 1, "").apply { setTestPort(port) }, false, false)

    /** Starts the tester and hands it the selector's events until it cancels its key or two seconds pass; returns its channel. */
    private fun drive(tester: (Selector) -> SpeedTestBase): Pair<SpeedTestBase, Channel> {
        val selector = Selector.open()
        val started = tester(selector).apply { start() }
        // single throws unless start registered exactly one key, so the loop below follows that
        // one channel.
        val key = selector.keys().single()
        val end = System.currentTimeMillis() + 2000
        // The loop stops once the key is no longer valid, meaning the tester cancelled it or
        // closed its channel.
        while (key.isValid && System.currentTimeMillis() < end) {
            selector.select(100)
            // isValid is checked again for each key because a send or receive earlier in this same
            // pass may already have cancelled it.
            for (k in selector.selectedKeys()) if (k.isValid && k.isConnectable) started.send() else if (k.isValid && k.isReadable) started.receive()
            // A Selector never removes keys from its selected set by itself, so without this clear
            // each later pass would handle the same events again.
            selector.selectedKeys().clear()
        }
        selector.close()
        return started to key.channel()
    }

    @Test
    fun answeredTestsCloseTheirChannels() {
        Responder().use { responder ->
            val (tcp, tcpChannel) = drive { TcpSpeedTester(it, task("tcp", responder.port)) }
            val (udp, udpChannel) = drive { UdpSpeedTester(it, task("udp", responder.port)) }
            // A positive rtt on both testers shows that each one measured a reply before closing.
            assertTrue(tcp.rtt > 0 && udp.rtt > 0)
            assertFalse(tcpChannel.isOpen || udpChannel.isOpen)
        }
    }

    @Test
    fun tcpServerClosingWithoutReplyEndsTheTestAsFailed() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) { server.accept().use { it.getInputStream().read(ByteArray(64)) } }
            val (tester, channel) = drive { TcpSpeedTester(it, task("tcp", server.localPort)) }
            assertEquals(-1, tester.rtt)
            // A failed test still counts as finished once, and reports an rtt of -1.
            assertEquals(1, tester.finishedCount)
            assertFalse(channel.isOpen)
        }
    }
}
