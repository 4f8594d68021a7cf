/*
 * Stops the VPN one hour after this service was last started, running as a foreground service on
 * Android O and later. start launches it, and onStartCommand records the start time on the
 * elapsed-realtime clock. checkDisconnect then reschedules itself on the handler each second until
 * the hour has passed. At that point it sets the disconnect-dialog preference, sends
 * "disconnected" to NotificationService, stops the VPN and stops the service.
 */
package app.lorlavo.vpn.free.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import core.lib.VpnManager
import core.lib.utils.PrefsUtils

class AutoDisconnectService : Service() {

    private var startTime: Long = 0
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val timeoutMillis = 3600000
    private val handler: Handler = Handler(Looper.myLooper()!!)

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundCompat()
    }
    private fun startForegroundCompat() {
        // From O on, a service started through startForegroundService must call startForeground.
        // Earlier versions are started with startService and skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,
                NotificationCompat.Builder(this, "Channel1")
                    .setContentTitle("")
                    .setContentText("")
                    .build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command resets the clock, so a new start gives another full hour, and
        // replaces the polling loop of the previous start.
        startTime = SystemClock.elapsedRealtime()
        handler.removeCallbacksAndMessages(null)
        checkDisconnect()
        return super.onStartCommand(intent, flags, startId)
    }

    // Polls once a second until the timeout has passed, then stops the VPN.
    fun checkDisconnect() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so a
        // clock change neither shortens nor stretches the hour.
        val elapsedTime: Long = SystemClock.elapsedRealtime() - startTime
        if (elapsedTime >= timeoutMillis) {
            PrefsUtils.getInstance(this).put(PrefsUtils.KEY_DISCONNECT_DIALOG, true)
            NotificationService.send(this, "disconnected")
            VpnManager.stop()
            stopSelf()
        } else {
            handler.postDelayed({ checkDisconnect() }, 1000)
        }
    }

    companion object{
        fun start(context: Context){
            val intent = Intent(context, AutoDisconnectService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
