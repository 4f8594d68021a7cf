/*
 * Keeps one status notification in step with the VPN connection, running as a foreground service
 * on Android O and later. Callers pass "connected" or "disconnected" through send, and
 * onStartCommand turns these into messages on a NotificationHandler bound to the main looper.
 * Message 0 shows the connected notification with current traffic speeds and reposts itself every
 * 2.5 seconds while VpnState reports a connection. Message 1 shows the disconnected notification.
 * Both notifications use id 2097, so each one replaces the one before.
 */
package app.lorlavo.vpn.free.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.core.app.NotificationCompat
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.pojo.NotificationInfo
import app.lorlavo.vpn.free.utils.NotificationHelper
import app.lorlavo.vpn.free.utils.TrafficMonitor
import com.lorlavo.comm.AppGlobals
import core.lib.VpnState

class NotificationService : Service() {

    companion object{
        fun send(context: Context, intent: String){
            val serviceIntent = Intent(context, NotificationService::class.java)
            // Any other string reaches onStartCommand but matches no branch and does nothing.
            serviceIntent.putExtra("notification_intent", intent)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    /**
     * Null before the first connect and after each disconnect; otherwise it holds the handler
     * whose message 0 drives the refresh loop.
     */
    private var handler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundCompat()
    }
    private fun startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,
                NotificationCompat.Builder(this, "Channel1")
                    .setContentTitle("")
                    .setContentText("")
                    .build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("notification_intent")?.let { notificationIntent ->
            when (notificationIntent){
                // A refresh loop that ended itself when the VPN dropped has no message pending.
                "connected" -> if (handler?.hasMessages(0) != true) {
                    // A fresh handler is made each time, which drops an old handler whose loop
                    // already ended. A second "connected" while the loop still runs is ignored.
                    handler = NotificationHandler(Looper.getMainLooper(), this)
                    handler!!.sendEmptyMessage(0)
                }
                "disconnected" -> if (handler != null) {
                    // Removing the pending refresh first keeps message 0 from showing the
                    // connected notification again after the disconnected one.
                    handler!!.removeMessages(0)
                    handler!!.sendEmptyMessage(1)
                    handler = null
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    internal class NotificationHandler(looper: Looper, context: Context) : Handler(looper) {
        /**
         * Only the application context is stored, so the handler does not reference the service
         * instance.
         */
        private var appContext: Context = context.applicationContext

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg!!.what) {
                // Refreshes the connected notification while the VPN stays up.
                0 -> {
                    buildNotificationInfo("connected")?.let {
                        NotificationHelper.showNotification(appContext, it)
                    }
                    if (VpnState.isConnected) {
                        sendEmptyMessageDelayed(0, 2500)
                    } else {
                        // Once the VPN is no longer connected, the loop stops and switches to the
                        // disconnected notification, leaving no message 0 pending.
                        sendEmptyMessage(1)
                    }
                }

                1 -> {
                    buildNotificationInfo("disconnected")?.let {
                        NotificationHelper.showNotification(appContext, it)
                    }
                }
            }
        }

        private fun buildNotificationInfo(type: String): NotificationInfo? = when(type) {
            "connected" -> {
                val speeds = TrafficMonitor.getInstance().speedStrings
                val title = AppGlobals.getString(R.string.notify_connected_title)
                var desc = AppGlobals.getString(R.string.notify_connected_desc)
                // speeds[0] and speeds[1] fill the description's two format placeholders in that
                // order.
                desc = String.format(desc, speeds[0], speeds[1])
                NotificationInfo(2097, title, desc, Notification.FLAG_ONGOING_EVENT,
                    R.drawable.ic_notification_large, R.drawable.ic_notification)
            }
            "disconnected" -> {
                val title = AppGlobals.getString(R.string.notify_disconnected_title)
                val desc = AppGlobals.getString(R.string.notify_disconnected_desc)
                NotificationInfo(2097, title, desc, Notification.FLAG_AUTO_CANCEL,
                    R.drawable.ic_notification_large_error, R.drawable.ic_notification_error)
            }
            else -> {
                null
            }
        }
    }
}
