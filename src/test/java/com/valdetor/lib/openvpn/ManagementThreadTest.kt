/*
 * Feeds ManagementThread.serve scripted management-interface lines in place of a live OpenVPN
 * process, then checks three things: the commands it writes back, the tunnel OVService builds from
 * NEED-OK requests, and the TimeEvent states posted on the default EventBus. A Robolectric shadow
 * of VpnService.Builder records each address, route, DNS server and close as a string in one
 * shared list, which is emptied before every test. The last test runs OpenVpnProcessThread against
 * a shell script put where the binary is expected, to check that the process runs to completion.
 */
package com.valdetor.lib.openvpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.lorlavo.vpn.free.AppTest
import com.lorlavo.comm.utils.TimeEvent
import core.lib.ConnectTimeUpdater
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.io.StringWriter

/** The management thread against a peer playing the OpenVPN process. */
@Config(shadows = [ManagementThreadTest.TunnelBuilder::class])
class ManagementThreadTest : AppTest() {

    /** The tunnel device: records what the builder is given (the JVM cannot parse addresses as Android does). */
    @Implements(VpnService.Builder::class)
    class TunnelBuilder {
        /**
         * The shadowed Builder is returned from every recorded call, so the service's chained
         * builder calls keep working.
         */
        @RealObject lateinit var real: VpnService.Builder
        @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real.also { built.add("address $address/$prefix") }
        @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real.also { built.add("route $address/$prefix") }
        @Implementation fun addDnsServer(address: String): VpnService.Builder = real.also { built.add("dns $address") }
        /**
         * Opens a real file named tun in the cache directory, created if absent, so the service
         * gets a usable descriptor; its close only appends "closed", which lets tests see each
         * tunnel being torn down.
         */
        @Implementation fun establish(): ParcelFileDescriptor = object : ParcelFileDescriptor(ParcelFileDescriptor.open(
            File(RuntimeEnvironment.getApplication().cacheDir, "tun"), MODE_CREATE or MODE_READ_WRITE)) {
            override fun close() { built.add("closed") }
        }
        /**
         * Kept in the companion so that every Builder instance appends to the same list; because
         * that list outlives each test, clearTunnel must empty it.
         */
        companion object { val built = ArrayList<String>() }
    }

    /**
     * EventBus subscriber that records the state number of every TimeEvent, in the order the
     * events are posted.
     */
    class States {
        val posted = ArrayList<Long>()
        @Subscribe fun on(event: TimeEvent) { posted.add(event.state) }
    }

    /**
     * Without this, entries left from an earlier test would come first in the list and break the
     * exact-list assertions.
     */
    @Before
    fun clearTunnel() = TunnelBuilder.built.clear()

    @Test
    fun answersTheProcessAndPostsItsStates() {
        val controller = Robolectric.buildService(OVService::class.java).create()
        val states = States().also { EventBus.getDefault().register(it) }
        // The second IFCONFIG line carries only an address, with no netmask or MTU; the expected
        // output answers it and the OPENTUN after it with cancel, while the first complete set is
        // answered ok.
        val peer = """
            >INFO:OpenVPN Management Interface Version 3 -- type 'help' for more info
            >HOLD:Waiting for hold release:0
            >PASSWORD:Need 'Auth' username/password
            >STATE:1700000000,WAIT,,,,,,
            >STATE:1700000001,AUTH,,,,,,
            >NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet
            >NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 128.0.0.0 10.8.0.1 tun0
            >NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1
            >NEED-OK:Need 'OPENTUN' confirmation MSG:tun
            >NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6
            >NEED-OK:Need 'OPENTUN' confirmation MSG:tun
            >STATE:1700000002,CONNECTED,SUCCESS,10.8.0.6,1.2.3.4,1194,,
            >STATE:1700000003,CONNECTED,SUCCESS,10.8.0.6,1.2.3.4,1194,,
            >FATAL:Cannot open TUN/TAP dev
        """.trimIndent()
        val out = StringWriter()
        val thread = ManagementThread(null, controller.get(), ConnectTimeUpdater())
        // serve is handed the reader and writer directly, so no socket is opened; it returns once
        // the scripted lines run out.
        thread.serve(BufferedReader(StringReader(peer)), out)
        thread.shutdown()
        // Unregistering only after stop and destroy lets the service's final state reach the list.
        OVService.stop()
        controller.destroy()
        EventBus.getDefault().unregister(states)

        val credentials = VpnCredentials.getInstance()
        // Every command the thread writes ends in a newline, so splitting on newlines leaves an
        // empty last element.
        assertEquals(listOf("state on", "hold release",
            "username 'Auth' \"${credentials.username}\"", "password 'Auth' \"${credentials.password}\"",
            "needok 'IFCONFIG' ok", "needok 'ROUTE' ok", "needok 'DNSSERVER' ok", "needok 'OPENTUN' ok",
            "needok 'IFCONFIG' cancel", "needok 'OPENTUN' cancel", "signal SIGTERM", ""), out.toString().split("\n"))
        // DNS comes before the route even though the ROUTE request came first, because the service
        // adds them in its own order when it builds the tunnel at OPENTUN.
        assertEquals(listOf("address 10.8.0.6/24", "dns 10.8.0.1", "route 0.0.0.0/1", "closed"), TunnelBuilder.built)
        // A repeated state is posted once; FATAL is the error state 8, the service's end 9.
        assertEquals(listOf(1L, 3L, 7L, 8L, 9L), states.posted)
    }

    @Test
    fun tunnelOpenedAgainGetsOnlyItsOwnDnsServers() {
        val controller = Robolectric.buildService(OVService::class.java).create()
        val peer = """
            >NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet
            >NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1
            >NEED-OK:Need 'OPENTUN' confirmation MSG:tun
            >NEED-OK:Need 'IFCONFIG' confirmation MSG:10.9.0.6 255.255.255.0 1500 subnet
            >NEED-OK:Need 'DNSSERVER' confirmation MSG:10.9.0.1
            >NEED-OK:Need 'OPENTUN' confirmation MSG:tun
        """.trimIndent()
        ManagementThread(null, controller.get(), ConnectTimeUpdater()).serve(BufferedReader(StringReader(peer)), StringWriter())
        OVService.stop()
        controller.destroy()
        assertEquals(listOf("address 10.8.0.6/24", "dns 10.8.0.1", "closed", "address 10.9.0.6/24", "dns 10.9.0.1", "closed"),
            TunnelBuilder.built)
    }

    /**
     * The script writes 300000 bytes before touching its marker file. If nobody drained the
     * process's output, the write would block, the marker would never appear, and run would not
     * return.
     */
    @Test
    fun processRunsToItsEndWhileItsOutputIsNotLogged() {
        val controller = Robolectric.buildService(OVService::class.java).create()
        // the OpenVPN binary's place: a script that writes more than a pipe holds, then marks its end
        val binary = File(controller.get().filesDir.parentFile, "lib/libmain.so")
        binary.parentFile!!.mkdirs()
        // Kotlin leaves "$0" literal because a template name cannot start with a digit, so the
        // shell expands $0 to the script's own path and the marker becomes binary.path + ".done".
        binary.writeText("#!/bin/sh\nhead -c 300000 /dev/zero\ntouch \"$0.done\"\n")
        // Without the execute bit the script could not be started as a process.
        binary.setExecutable(true)
        // run is called on the test thread, so it returns only after the process has ended.
        OpenVpnProcessThread(controller.get()).run()
        assertTrue(File(binary.path + ".done").exists())
        OVService.stop()
        controller.destroy()
    }
}
