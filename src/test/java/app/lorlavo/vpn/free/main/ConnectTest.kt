/*
 * Drives the main screen end to end: each test launches the activity once the server config is
 * cached, taps through the confirm dialogs, pushes VPN states by hand with
 * ConnectTimeUpdater.updateState, and advances the main looper's clock so animations and delayed
 * work finish. Services the app asks to start are taken from the shadow application's queue by
 * runServices. It keeps one controller per class in services, so later passes either reuse or
 * recreate them, and stopServices tears them down after each test. A class-wide echo socket
 * answers every region's latency probe, and answerPings lets a test make those probes go
 * unanswered.
 */
package app.lorlavo.vpn.free.main

import android.animation.AnimatorSet
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.adlibs.admob.AdUnitIds
import app.lorlavo.vpn.free.service.AutoDisconnectService
import app.lorlavo.vpn.free.service.NotificationService
import app.lorlavo.vpn.free.widget.ConnectView
import com.google.android.gms.ads.InterstitialAd
import com.valdetor.lib.openvpn.OVService
import core.lib.ConfigFileWriter
import core.lib.ConnectTimeUpdater
import core.lib.VpnState
import core.lib.backend.BackendStandIn
import core.lib.subscription.ServerConfigCache
import core.lib.utils.PrefsUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Connect, disconnect and switch region through the main screen: the real activity, presenter and
 * fragments. Services the app starts are run as the system would; the OpenVPN process's reports
 * are played as the states its management thread posts (ConnectTimeUpdater).
 */
class ConnectTest : AppTest() {

    /**
     * Shared by every test in the class: one listening socket on a free port, bound to the
     * wildcard address, and the regions below all point at its port.
     */
    companion object {
        private val echo = ServerSocket(0)
        /**
         * Written by the test thread and read by the echo threads, hence volatile; stopServices
         * sets it back to true after each test.
         */
        @Volatile private var answerPings = true

        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            // Answers the TCP latency probes of the fastest choice while answerPings holds.
            thread(isDaemon = true) {
                // Each accepted probe gets its own thread, so a probe held silent for four seconds
                // does not block the next accept.
                while (true) {
                    val s = echo.accept()
                    thread(isDaemon = true) {
                        s.use {
                            val b = ByteArray(2048)
                            val n = it.getInputStream().read(b)
                            // A single read is echoed; with answerPings false or an empty read the
                            // socket is held 4000 ms and then closed, so the probe gets no reply.
                            if (n > 0 && answerPings) it.getOutputStream().write(b, 0, n) else Thread.sleep(4000)
                        }
                    }
                }
            }
            // The country code is the id's first two letters upper-cased, for example "gb-lon"
            // gives "GB"; every region has one TCP instance on the echo port.
            fun region(vip: Boolean, id: String, alias: String, ip: String) = BackendStandIn.Region(vip, id, alias,
                id.take(2).uppercase(), listOf(BackendStandIn.Instance(ip, echo.localPort, "tcp", 10)))
            // Three regions in list order New York, London and Frankfurt, the last flagged by the
            // vip argument; choosingRegionWhileConnectedReconnects relies on London having
            // 127.0.0.2.
            backend.setRegions(listOf(region(false, "us-ny", "New York", "127.0.0.1"),
                region(false, "gb-lon", "London", "127.0.0.2"), region(true, "de-fra", "Frankfurt", "127.0.0.3")), 3600000, 0)
        }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefsUtils.getInstance(app)
    /**
     * One controller per service class, kept across runServices calls so a still-running service
     * receives further starts on the same instance.
     */
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    /** Runs the services the app started, as the system would (one that stopped itself is made anew). */
    @Suppress("UNCHECKED_CAST")
    private fun runServices(): List<Class<*>> {
        // Idling first lets posted work issue its startService calls before the queue is read.
        idle()
        val started = ArrayList<Class<*>>()
        while (true) {
            // nextStartedService removes the intent from the shadow's queue, so each start is run
            // once and the loop ends when the queue is empty.
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            var c = services[cls]
            // A service that stopped itself is destroyed and dropped, so the next start creates a
            // fresh instance as the system would.
            if (c != null && shadowOf(c.get()).isStoppedBySelf) c.destroy().also { c = null }
            c = c ?: Robolectric.buildService(cls, intent).create().also { services[cls] = it }
            // Every start is delivered with flags 0 and start id 1.
            c!!.withIntent(intent).startCommand(0, 1)
            started.add(cls)
        }
        // Idling again runs what the started services posted; the returned list may name a class
        // more than once.
        idle()
        return started
    }

    @After
    fun stopServices() {
        OVService.stop()
        // runCatching lets the remaining controllers be destroyed even when one destroy throws.
        services.values.forEach { runCatching { it.destroy() } }
        // Clears the prepare result that connect sets, so the next test again meets the permission
        // request that freeUserConnects expects.
        ShadowVpnService.reset()
        answerPings = true
    }

    /**
     * Advances the main looper's clock by ms and runs the messages that fall due on the way.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The confirm dialog on screen, if any. */
    private fun dialog(): View? =
        WindowManagerGlobal.getInstance().windowViews.lastOrNull { it.findViewById<View>(R.id.titleView) != null }
    private fun dialogTitle() = dialog()?.findViewById<TextView>(R.id.titleView)?.text?.toString()
    private fun clickDialog(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        idleFor(300)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each posted notification as a (title, text) pair read from the standard title and text
     * extras.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.title").toString() to it.extras.getCharSequence("android.text").toString() }

    private fun start(): LorlavoMainActivityNew {
        // Launching only after the cached config exists means the activity starts with servers;
        // the test then waits for the connect button to become enabled before anyone taps it.
        idleUntil { ServerConfigCache.cachedConfig != null }
        val main = launch(LorlavoMainActivityNew::class.java)
        idleUntil { main.findViewById<View>(R.id.connect_btn).isEnabled }
        return main
    }

    /** Taps connect as a free user and continues past the restriction dialog. */
    private fun tapConnect(main: Activity) {
        main.findViewById<View>(R.id.connect_btn).performClick()
        idle()
        // A free user always meets the restriction dialog first; its confirm button continues to
        // the connection.
        assertEquals(main.getString(R.string.dialog_restriction_title_connect), dialogTitle())
        clickDialog(R.id.confirmBtn)
    }

    /**
     * runServices is polled until the VPN service is among the classes started, running any other
     * services started on the way.
     */
    private fun awaitVpnStart() = idleUntil { OVService::class.java in runServices() }

    private fun awaitPermissionRequest(main: Activity): ShadowActivity.IntentForResult {
        var request: ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult consumes the request, so a later call in the same test sees
        // only newer requests; the VPN permission request must carry code 70.
        idleUntil { request = shadowOf(main).nextStartedActivityForResult; request != null }
        assertEquals(70, request!!.requestCode)
        return request!!
    }

    /** Connects with the permission already granted; the process reports CONNECTED. */
    private fun connect(main: Activity) {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so no permission screen is requested.
        ShadowVpnService.setPrepareResult(null)
        tapConnect(main)
        awaitVpnStart()
        // State 7 is reported as the VPN process would; the screen moves to its connected state
        // after it.
        ConnectTimeUpdater().updateState(7)
        // 2500 ms covers both the tick at 500 ms and the connected button at 2500 ms that
        // freeUserConnects observes.
        idleFor(2500)
        // Runs the services the connection started, such as AutoDisconnectService.
        runServices()
    }

    /**
     * The config file's last non-blank line is its remote line, in the form "remote <ip> <port>
     * tcp".
     */
    private fun lastVpnRemote() = File(ConfigFileWriter.configFilePath).readLines().last { it.isNotBlank() }

    /** The animators the connect button's connecting animation runs. */
    private fun connectingAnimators(main: Activity) = (ConnectView::class.java.getDeclaredField("startConnectAnimator")
        .apply { isAccessible = true }.get(main.findViewById(R.id.connectView)) as AnimatorSet).childAnimations.size

    /**
     * The first connection of a free user: restriction dialog, upgrade path, permission request,
     * connecting and connected screens, interstitial, notification and the connection counter.
     */
    @Test
    fun freeUserConnects() {
        val main = start()
        // Upgrade in the restriction dialog leads to the upgrade screen and does not connect.
        main.findViewById<View>(R.id.connect_btn).performClick()
        idle()
        clickDialog(R.id.cancelBtn)
        // The restriction dialog's cancel button is its upgrade choice; nextStartedActivity shows
        // where it led.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(dialog())

        tapConnect(main)
        // The VPN permission is asked; once granted the connection goes on.
        val request = awaitPermissionRequest(main)
        // With the permission granted, prepare now returns nothing to ask, and the result arrives
        // as RESULT_OK.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        awaitVpnStart()
        idleFor(200)
        assertEquals(main.getString(R.string.main_connecting_label), main.text(R.id.connect_tips))
        // The fastest choice picked one of the loopback regions; which one depends on whose probe
        // answered first.
        assertTrue(lastVpnRemote().startsWith("remote 127.0.0."))

        ConnectTimeUpdater().updateState(7)
        idleFor(500)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tick_view).visibility)
        idleFor(2000)
        assertEquals(main.getString(R.string.main_connected_btn), main.text(R.id.connected_btn))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.connected_btn).visibility)
        // The connected animation's last frame shows the interstitial the presenter loaded.
        assertEquals(AdUnitIds.secondaryAdUnitId, InterstitialAd.shown.lastOrNull())
        val started = runServices()
        val (title, speeds) = notifications().last()
        assertEquals(main.getString(R.string.notify_connected_title), title)
        // The speeds text is passed as the failure message so that a mismatch shows it.
        assertTrue(speeds, speeds.matches(Regex("Down .+/s, up .+/s")))
        assertTrue(AutoDisconnectService::class.java in started)
        // Android 8.1+ refuses a foreground notification whose channel does not exist.
        val nm = app.getSystemService(NotificationManager::class.java)
        // Every service run so far must have posted its foreground notification on a channel that
        // exists.
        services.values.forEach { assertNotNull(nm.getNotificationChannel(shadowOf(it.get()).lastForegroundNotification.channelId)) }
        assertEquals(1, prefs.getInt(PrefsUtils.KEY_CONNECTED_TIMES, 0))
    }

    @Test
    fun tapWhileConnectedDisconnectsAndSecondConnectionAsksForRating() {
        val main = start()
        connect(main)
        // Tapping the connected button asks to disconnect; confirming brings state 9, the
        // disconnected label and the disconnected notification.
        main.findViewById<View>(R.id.connected_btn).performClick()
        idle()
        assertEquals(main.getString(R.string.dialog_disconnect_title), dialogTitle())
        clickDialog(R.id.confirmBtn)
        runServices()
        assertEquals(9L, VpnState.currentState)
        assertEquals(main.getString(R.string.main_disconnected_label), main.text(R.id.connect_tips))
        assertEquals(main.getString(R.string.notify_disconnected_title), notifications().last().first)
        // start5 is searched across all windows: no rating view appears after the first
        // connection.
        assertTrue(WindowManagerGlobal.getInstance().windowViews.none { it.findViewById<View>(R.id.start5) != null })

        // No new permission request; the second connection asks for a rating.
        val animators = connectingAnimators(main)
        connect(main)
        // The connecting animation's child animators are counted before and after the second
        // connect, so animators added again on every connect would fail here.
        assertEquals(animators, connectingAnimators(main))
        // connect left the prepare result null, so this time no permission request was made.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // The rating view appears within 1000 ms of the second connection.
        idleFor(1000)
        assertTrue(WindowManagerGlobal.getInstance().windowViews.any { it.findViewById<View>(R.id.start5) != null })
    }

    @Test
    fun notificationRefreshesAgainAfterADropWithoutDisconnectCommand() {
        // The service is built directly rather than through runServices and receives its command
        // in the notification_intent extra; VpnState.currentState is set by hand.
        val service = Robolectric.buildService(NotificationService::class.java).create()
        fun send(command: String) = service.withIntent(Intent().putExtra("notification_intent", command)).startCommand(0, 1)
        VpnState.currentState = 7
        send("connected")
        idle()
        assertEquals(app.getString(R.string.notify_connected_title), notifications().last().first)
        // the VPN drops: the refresh loop ends itself with the disconnected notification
        VpnState.currentState = 2
        // With the state no longer 7, the disconnected notification is posted within 2500 ms.
        idleFor(2500)
        assertEquals(app.getString(R.string.notify_disconnected_title), notifications().last().first)
        VpnState.currentState = 7
        // A new connected command must restart the refresh after the loop ended by itself.
        send("connected")
        idle()
        assertEquals(app.getString(R.string.notify_connected_title), notifications().last().first)
        service.destroy()
    }

    @Test
    fun choosingRegionWhileConnectedReconnects() {
        val main = start()
        connect(main)
        val list = main.findViewById<RecyclerView>(R.id.list_view)
        // Adapter position 2 is London, given the region order above and the fastest header at
        // position 0.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Choosing a region while connected takes the VPN down before asking again.
        idleFor(300)
        // The VPN went down; the new choice connects after the restriction dialog.
        assertEquals(9L, VpnState.currentState)
        clickDialog(R.id.confirmBtn)
        awaitVpnStart()
        // The new config names London's address, the echo port and TCP.
        assertEquals("remote 127.0.0.2 ${echo.localPort} tcp", lastVpnRemote())
        ConnectTimeUpdater().updateState(7)
        idleFor(2500)

        // The fastest header does the same.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleFor(300)
        assertEquals(9L, VpnState.currentState)
        // Deleting the old config makes lastVpnRemote read only the file that the next connection
        // writes.
        File(ConfigFileWriter.configFilePath).delete()
        clickDialog(R.id.confirmBtn)
        awaitVpnStart()
        assertTrue(lastVpnRemote().startsWith("remote 127.0.0."))
        // Choosing the fastest header is recorded in the CLICK_FASTEST_REGION preference.
        assertTrue(prefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false))
    }

    @Test
    fun autoDisconnectAfterAnHourShowsDialogOnNextStart() {
        idleUntil { ServerConfigCache.cachedConfig != null }
        // Built with a controller so the test can pause, stop and destroy the activity while the
        // VPN stays up.
        val first = Robolectric.buildActivity(LorlavoMainActivityNew::class.java).setup()
        idleUntil { first.get().findViewById<View>(R.id.connect_btn).isEnabled }
        connect(first.get())
        first.pause().stop().destroy()

        // After 59 minutes the state is still 7, and two more minutes bring the disconnect, so it
        // falls between 59 and 61 minutes of connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertEquals(7L, VpnState.currentState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // Runs any service starts the disconnect issued before the notification is read.
        runServices()
        assertEquals(9L, VpnState.currentState)
        assertEquals(app.getString(R.string.notify_disconnected_title), notifications().last().first)

        // The next main screen shows the dialog once; its reconnect connects without asking again.
        val main = start()
        assertEquals(main.getString(R.string.dialog_restriction_title_disconnect), dialogTitle())
        // getBoolean's default is true, so false here was stored when the dialog was shown, which
        // keeps it from showing again.
        assertFalse(prefs.getBoolean(PrefsUtils.KEY_DISCONNECT_DIALOG, true))
        clickDialog(R.id.confirmBtn)
        assertNull(dialog())
        // The prepare result connect set is still null in this test, so the reconnect starts the
        // VPN with no permission request.
        awaitVpnStart()
    }

    @Test
    fun noNetworkPermissionRefusedAndFailedConnection() {
        val main = start()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // With no active network, tapping connect brings the network error dialog; the original
        // network info is kept so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null)
        tapConnect(main)
        assertEquals(main.getString(R.string.dialog_error_network_title), dialogTitle())
        clickDialog(R.id.cancelBtn)
        assertNull(dialog())

        // The permission refused: the permission dialog.
        shadowOf(cm).setActiveNetworkInfo(network)
        tapConnect(main)
        // RESULT_CANCELED refuses the permission, and 600 ms later the permission error dialog is
        // up.
        shadowOf(main).receiveResult(awaitPermissionRequest(main).intent, Activity.RESULT_CANCELED, null)
        idleFor(600)
        assertEquals(main.getString(R.string.dialog_error_permission_title), dialogTitle())
        clickDialog(R.id.confirmBtn)

        // The process reports an error: the failed state, then the button is ready again.
        ShadowVpnService.setPrepareResult(null)
        tapConnect(main)
        awaitVpnStart()
        // State 8 shows the error label within 700 ms and the disconnected label after another
        // 2000 ms.
        ConnectTimeUpdater().updateState(8)
        idleFor(700)
        assertEquals(main.getString(R.string.main_error_label), main.text(R.id.connect_tips))
        idleFor(2000)
        assertEquals(main.getString(R.string.main_disconnected_label), main.text(R.id.connect_tips))

        // No server answers the latency probe of the fastest choice: the failed state too.
        answerPings = false
        tapConnect(main)
        idleUntil { main.text(R.id.connect_tips) == main.getString(R.string.main_error_label) }
    }
}
