/*
 * Produces a ServerConfig for a ServerConfigListener, reading the file cache first and falling
 * back to a network fetch. A network response is decrypted with AESUtil, trimmed and parsed. On
 * success it is written through ServerConfigStore, and its maxAge and the update time go into
 * PrefsUtils; those prefs decide whether the next load may use the cache. The listener gets null
 * whenever no config could be produced.
 */
package core.lib.subscription

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.AESUtil
import com.lorlavo.comm.utils.AppConstants
import com.lorlavo.comm.utils.Logger
import core.lib.ConfigFileWriter
import core.lib.utils.ConfigNetRequester
import core.lib.utils.PrefsUtils

/**
 * 服务器配置加载器
 * 1. 优先从缓存加载(调用方不判断缓存存在性和过期), 内部做判断
 * 2. 网络更新, 解析成功后写入缓存
 */
class ServerConfigLoader(private val context: Context) {

    private val store = ServerConfigStore(context)

    /**
     * Both the age check and the file-cache feature flag must pass; with the flag off, every load
     * goes to the network.
     */
    fun isCacheUsable(): Boolean {
        return isCacheFresh() && ConfigFileWriter.FeatureFlags.isFileCacheEnabled()
    }

    fun isCacheFresh(): Boolean {
        val prefsUtils = PrefsUtils.getInstance(context)
        return System.currentTimeMillis() - prefsUtils.lastUpdateTime < prefsUtils.cacheMaxAge
    }

    fun load(listener: ServerConfigListener) {
        var config: ServerConfig? = null
        if (isCacheUsable()) {
            val cachedJson = store.readCached()
            if (cachedJson != null) {
                // The cached file already holds decrypted JSON, so it is parsed directly; a parse
                // exception yields null and leads to a network load.
                config = runCatching { ServerConfigParser().parseConfig(cachedJson) }.getOrNull()
                config?.setLocalType()
            }
        }
        if (config != null) {
            listener.onLoaded(config)
        } else {
            loadFromNetwork(listener)
        }
    }


    fun loadFromNetwork(listener: ServerConfigListener) {
        if (!AppConstants.isStripeMode) {
            val encJson = ConfigNetRequester().requestConfig(context, currentUid())
            Logger.log("requestConfig = $encJson")
            // Decryption, trimming and parse errors are swallowed here and reported as a null
            // config.
            val config = runCatching { parseConfig(ServerConfigParser(), encJson) }.getOrNull()
            config?.setNetType()
            listener.onLoaded(config)
        } else {
            // In Stripe mode the listener is called from StripeSubscriptionService's callback, and
            // the failure message is replaced by null.
            StripeSubscriptionService.fetchServerList(object : StripeSubscriptionService.ResultListener<String>{
                override fun onSuccess(data: String?) {
                    val config = runCatching { parseConfig(ServerConfigParser(), data) }.getOrNull()
                    config?.setNetType()
                    listener.onLoaded(config)
                }
                override fun onFailed(msg: String) {
                    listener.onLoaded(null)
                }
            })
        }
    }

    private fun currentUid(): String = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    private fun parseConfig(parser: ServerConfigParser, json: String?): ServerConfig? {
        if (json.isNullOrEmpty()) return null
        val originalJson = AESUtil.decryptString(json)
        var validJson = originalJson
        val length = originalJson.length
        // An empty decrypted string makes substring(-1) throw, which the callers' runCatching
        // turns into null.
        val lastChar = validJson.substring(length-1)
        // Example: {"a":1}xx ends in x, so every x is removed, including any x inside the JSON,
        // leaving {"a":1}.
        if (lastChar != "}") {
            // 结尾不是 } 时, 删除该字符的所有出现
            validJson = validJson.replace(lastChar, "")
        }

        val config = parser.parseConfig(validJson)
        if (config != null) {
            // Only a config that parsed is cached, stored as the trimmed plain JSON that load
            // later reads without decryption.
            store.save(validJson)

            val prefsUtils = PrefsUtils.getInstance(AppGlobals.application)
            prefsUtils.cacheMaxAge = config.maxAge
            // Setting the update time after the file write means isCacheFresh reports fresh only
            // once the new file exists.
            prefsUtils.lastUpdateTime = System.currentTimeMillis()
        }
        return config
    }

    interface ServerConfigListener {
        fun onLoaded(serverConfig: ServerConfig?)
    }
}
