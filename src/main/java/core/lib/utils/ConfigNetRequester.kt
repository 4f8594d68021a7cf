/*
 * Fetches the server config text with one synchronous OkHttp call on the calling thread, so
 * callers keep it off Android's main thread.
 */
package core.lib.utils

import android.content.Context
import com.lorlavo.comm.utils.AppConstants
import okhttp3.OkHttpClient
import okhttp3.Request

class ConfigNetRequester {
    /** Blocking GET of the encrypted server config; null on any failure. */
    fun requestConfig(context: Context, uid: String): String? {
        val request = Request.Builder()
            .url(AppConstants.BASE_URL + "/requestConfig")
            .addHeader("Authorization", "Bearer: " + AppConstants.TOKEN + " " + uid)
            .header("User-Agent", AppConstants.USER_AGENT)
            .build()
        return try {
            // use closes the response; a non-2xx status, an absent body or any thrown exception
            // all yield null.
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body()?.string() else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
