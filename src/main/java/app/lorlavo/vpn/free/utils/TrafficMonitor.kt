/*
 * Reports device-wide download and upload speed as two display strings. Each read of speedStrings
 * compares the current total byte counters with those saved at the previous read and divides by
 * the elapsed milliseconds. It then stores the new counters and time as the next baseline. The one
 * instance from getInstance holds that baseline, so every caller shares it and each read resets it
 * for the others.
 */
package app.lorlavo.vpn.free.utils

import android.content.Context
import android.net.TrafficStats

import app.lorlavo.vpn.free.R

import com.lorlavo.comm.application

class TrafficMonitor {
    private var lastRxBytes: Long = 0
    private var lastTxBytes: Long = 0
    private var lastTimeMillis: Long = 0

    val speedStrings: Array<String>
        get() {
            var downSpeed = 0f
            var upSpeed = 0f
            try {
                val rxBytes = rxBytes
                val txBytes = txBytes
                val now = System.currentTimeMillis()
                // Bytes per millisecond times 1000 gives bytes per second; for example, 50,000
                // bytes over 500 ms yields 100,000 B/s.
                downSpeed = (1000 * (rxBytes - lastRxBytes)).toFloat() / (now - lastTimeMillis)
                upSpeed = (1000 * (txBytes - lastTxBytes)).toFloat() / (now - lastTimeMillis)
                lastTimeMillis = now
                lastRxBytes = rxBytes
                lastTxBytes = txBytes
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return arrayOf(formatSpeed(null, downSpeed),
                    formatSpeed(null, upSpeed))
        }

    private fun formatSpeed(context: Context?, speed: Float): String {
        var shortSpeed: String

        // Speeds above 1,048,576 B/s are shown in MB/s and all others in KB/s, and the
        // resource-formatted number is cut to a fixed prefix. For example, 2048 B/s gives 2.0 KB,
        // which is under 100, so four characters are kept; a value of 150 KB keeps three.
        if (speed > 1024 * 1024) {
            // m
            val speedValue = (speed / (1024 * 1024))
            shortSpeed = application.getString(R.string.all_networkspeed_formatted_num_length, speedValue)
            shortSpeed = if (speedValue >= 10) {
                shortSpeed.substring(0, 4) + " MB/s"
            } else {
                shortSpeed.substring(0, 4) + " MB/s"
            }
        } else {
            // kb
            val speedValue = speed / 1024
            shortSpeed = application.getString(R.string.all_networkspeed_formatted_num_length, speedValue)
            shortSpeed = if (speedValue < 100) {
                shortSpeed.substring(0, 4) + " KB/s"
            } else {
                shortSpeed.substring(0, 3) + " KB/s"
            }
        }

        return application.getString(R.string.all_networkspeed_formatted_str_length, shortSpeed)
    }

    private val rxBytes: Long
        get() {
            // Per-UID support is only the gate. The value returned is the device total, or 0 when
            // the UID counter reports UNSUPPORTED.
            val isTrafficStatEnable = TrafficStats.getUidRxBytes(application.applicationInfo.uid) != TrafficStats.UNSUPPORTED.toLong()
            return if (!isTrafficStatEnable) 0 else TrafficStats.getTotalRxBytes()
        }

    private val txBytes: Long
        get() {
            val isTrafficStatEnable = TrafficStats.getUidTxBytes(application.applicationInfo.uid) != TrafficStats.UNSUPPORTED.toLong()
            return if (!isTrafficStatEnable) 0 else TrafficStats.getTotalTxBytes()
        }

    companion object {
        private var instance: TrafficMonitor? = null

        fun getInstance(): TrafficMonitor {
            if (instance == null) {
                instance = TrafficMonitor()
            }
            return instance!!
        }
    }
}
