/*
 * Static helpers over platform services that keep no state of their own. Each call reads the
 * package manager, the app's files directory, the connectivity service or Settings.Secure
 * directly. Network availability is handed to Utils, while the VPN check scans every network the
 * device lists.
 */
package core.lib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

object FileCache {
    /** The installed version code of the app. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun versionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /** The content of a file in the app's files dir, or null when there is no such file. */
    @JvmStatic
    fun read(context: Context, fileName: String): String? {
        val file = File(context.filesDir, fileName)
        return if (file.exists()) file.readText() else null
    }

    @JvmStatic
    fun write(context: Context, content: String, fileName: String) {
        // writeText creates or truncates the file, so the last write wins; it writes UTF-8, which
        // is what read's readText expects.
        File(context.filesDir, fileName).writeText(content)
    }

    /** True when some network of the device runs over a VPN. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isVpnConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // any returns false when no network is listed, and a network whose capabilities come back
        // null counts as not VPN.
        return cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /**
     * Unlike isVpnConnected, this asks only about the active network, through Utils.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = Utils.isNetworkAvailable(context)

    /** MD5 of the text, as lower-case hex. */
    @JvmStatic
    fun hash(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The device's ANDROID_ID. */
    @JvmStatic
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
