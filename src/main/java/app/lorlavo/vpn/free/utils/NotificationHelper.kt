/*
 * Posts a status notification built from a NotificationInfo. On Android O and later it first
 * registers the low-importance "connection_status" channel. It then builds a notification with the
 * info's title, text and icons, a fixed big picture and accent colour, and a tap action that opens
 * LorlavoMainActivityNew. The info's id and flag decide which posted notification is replaced and
 * which flags it carries.
 */
package app.lorlavo.vpn.free.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.pojo.NotificationInfo

import com.lorlavo.comm.getString

class NotificationHelper {
    companion object {

        fun showNotification(context: Context, info: NotificationInfo) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // create NotificationChannel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 创建 NotificationChannel
                val channel = NotificationChannel("connection_status", getString(R.string.prefs_notify_status), NotificationManager.IMPORTANCE_LOW)
                channel.setShowBadge(false)
                // 桌面 mipmapicon 不显示小圆点
                channel.enableLights(false)
                nm.createNotificationChannel(channel)
            }

            // build notification
            val builder = NotificationCompat.Builder(context, "connection_status")

            /* set title */builder.setContentTitle(info.title)
            /* set content */builder.setContentText(info.content)

            val intent = Intent(context, LorlavoMainActivityNew::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
            // update it, rather than create another.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            /* set content intent */builder.setContentIntent(pendingIntent)
            /* set small icon */builder.setSmallIcon(info.small_icon)

            /* set large icon */builder.setLargeIcon(context.getDrawable(info.large_icon).toBitmap())

            /* set big picture */
            val bigPicStyle = NotificationCompat.BigPictureStyle()
            // Passing null to bigLargeIcon hides the large icon while the notification is
            // expanded, so only the big picture shows.
            bigPicStyle.bigPicture(context.getDrawable(R.drawable.ic_notification_bigpic).toBitmap()).bigLargeIcon(null as Bitmap?)
            builder.setStyle(bigPicStyle)

            builder.setSound(null)
            // Priority counts only before Android O; from O onward the channel's IMPORTANCE_LOW
            // decides.
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            builder.setColor(Color.parseColor("#D2574C"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("connection_status")
            }
            val notification = builder.build()
            if (notification != null) {
                // Assigning flags replaces whatever flags the builder set with info.flag, and
                // posting with an id already on screen replaces that notification.
                notification.flags = info.flag
                nm.notify(info.id, notification)
            }
        }
    }
}
