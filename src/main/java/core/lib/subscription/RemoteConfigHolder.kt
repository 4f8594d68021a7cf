/*
 * Fetches subscription products and latest-version data on a background executor and keeps the
 * parsed result in the shared companion field config. When AppConstants.isStripeMode is false it
 * calls the backend's requestRemoteConfig endpoint over OkHttp; otherwise it fetches Firebase
 * Remote Config. Both paths pass two raw JSON strings to parseAndStore, which replaces config and
 * saves version data in PrefsUtils. Each path then reports success or failure through the optional
 * RemoteConfigCallback. Readers of config see null until the first successful parse.
 */
package core.lib.subscription

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import common.task.executor.TaskExecutor
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.AppConstants
import com.lorlavo.comm.utils.Logger
import core.lib.ser.pojo.Product
import core.lib.ser.pojo.RemoteConfig
import core.lib.ser.pojo.Version
import core.lib.utils.PrefsUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程配置
 */
class RemoteConfigHolder {

    /**
     * Receives true only after parseAndStore returned without throwing; request, HTTP status and
     * parse failures all report false.
     */
    fun interface RemoteConfigCallback {
        fun onResult(success: Boolean)
    }

    companion object {
        /**
         * Replaced as a whole by parseAndStore and never cleared here, so it keeps the last good
         * result after later failures.
         */
        var config: RemoteConfig? = null

        /**
         * Form without a callback; the outcome is visible only through config afterwards.
         */
        fun refresh(context: Context) {
            refreshWithCallback(context)
        }

        fun refreshWithCallback(context: Context, callback: RemoteConfigCallback? = null) {
            // The whole request runs inside this Runnable so the blocking OkHttp call stays off
            // the calling thread.
            val runnable = Runnable {
                if (!AppConstants.isStripeMode) {
                    // An empty uid is sent when no Firebase user is signed in.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                    val client = OkHttpClient.Builder().build()
                    val request = Request.Builder()
                        .url(AppConstants.BASE_URL + "/requestRemoteConfig")
                        .addHeader("Authorization", "Bearer: " + AppConstants.TOKEN + " " +uid)
                        .header("User-Agent", AppConstants.USER_AGENT)
                        .build()

                    try {
                        // execute() blocks; network and IO errors fall through to the outer catch
                        // and report false.
                        val response = client.newCall(request).execute()
                        if (response.isSuccessful) {
                            // string() reads the whole body and closes the response.
                            val body = response.body()!!.string()
                            Logger.log("Http remote config Response body = $body")
                            if (body.isNotEmpty()) {
                                try {
                                    val jsonObj = JSONObject(body)
                                    // A missing key makes JSONObject.get throw, which the inner
                                    // catch reports as false; present values are turned back into
                                    // JSON text for parseAndStore.
                                    val productsJson = jsonObj["subscription_products"].toString()
                                    val latestVersionJson = jsonObj["latest_version"].toString()
                                    parseAndStore(productsJson, latestVersionJson)
                                    callback?.onResult(true)
                                } catch (e: Exception) {
                                    callback?.onResult(false)
                                }
                            } else {
                                callback?.onResult(false)
                            }
                        } else {
                            response.close()
                            callback?.onResult(false)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.log("Exception = $e")
                        callback?.onResult(false)
                    }
                } else {
                    val remoteConfig = FirebaseRemoteConfig.getInstance()
                    remoteConfig.fetch(86400000L)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            // Task listeners added without an executor run on the main thread, so
                            // here the callback fires on a different thread than in the HTTP
                            // branch.
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful) {
                                    remoteConfig.activateFetched()
                                    try {
                                        // getString returns an empty string for an absent key,
                                        // which parseAndStore treats as no data rather than as an
                                        // error.
                                        val productsJson: String = FirebaseRemoteConfig.getInstance().getString("subscription_products")
                                        val latestVersionJson: String = FirebaseRemoteConfig.getInstance().getString("latest_version")
                                        parseAndStore(productsJson, latestVersionJson)
                                        Logger.log("firebase remote request success")
                                        callback?.onResult(true)
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                        Logger.log("parse remoteConfig failed === $e")
                                        callback?.onResult(false)
                                    }
                                } else {
                                    callback?.onResult(false)
                                }
                            }
                        })
                }
            }
            TaskExecutor.getInstance().execute(runnable)
        }


        /**
         * Builds a product map keyed by product_id and an optional Version, then replaces config
         * in one assignment. Empty input gives an empty map or a null version instead of failing,
         * while malformed JSON throws before config is touched and leaves the old value. Example:
         * two products that share product_id p1 leave only the later one in the map.
         */
        fun parseAndStore(productsJson: String, latestVersionJson: String) {
            val productMap: HashMap<String, Product> = HashMap<String, Product>()
            if (!productsJson.isNullOrEmpty()) {
                val jsonArray = JSONArray(productsJson)
                for (i in 0 until jsonArray.length()) {
                    // getString returns each element as text, so an object element arrives as its
                    // JSON string for Gson.
                    val stringJson = jsonArray.getString(i)
                    val product: Product = Gson().fromJson(stringJson, Product::class.java)
                    productMap[product.product_id] = product
                }
            }

            var latestVersion: Version? = null
            if (!latestVersionJson.isNullOrEmpty()) {
                latestVersion = Gson().fromJson(latestVersionJson, Version::class.java)
                if (latestVersion != null) {
                    // Version code and open URL are saved only when a Version parsed; otherwise
                    // earlier prefs values stay.
                    PrefsUtils.getInstance(AppGlobals.application).put(PrefsUtils.KEY_LATEST_VERSION_CODE, latestVersion.latest_version_code)
                    PrefsUtils.getInstance(AppGlobals.application).put(PrefsUtils.KEY_OPEN_URL, latestVersion.open_url)
                }
            }
            RemoteConfigHolder.config = RemoteConfig(productMap, latestVersion)
        }
    }

}
