/*
 * Answers connectivity questions from the deprecated NetworkInfo of the active network; both
 * checks return false when no network is active.
 */
package core.lib.utils

import android.content.Context
import android.net.ConnectivityManager

object Utils {
    /**
     * Both checks share this, so each call queries the current active network again instead of
     * reusing an earlier answer.
     */
    @Suppress("DEPRECATION")
    private fun activeInfo(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /** True while the active network is connected or connecting. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = activeInfo(context)?.isConnectedOrConnecting == true

    /** True while the active network is connected. */
    @JvmStatic
    fun isNetworkConnect(context: Context): Boolean = activeInfo(context)?.isConnected == true
}
