/*
 * Keeps one process-wide ServerConfig in a companion object and loads it on demand. loadConfig
 * answers from that cache at once, or else reads a locally stored config on an io thread and falls
 * back to a refresh through ServerConfigLoader when none is stored. RefreshTask and
 * FetchToCacheCallback write each loader result into cachedConfig and post the caller's callback
 * to the main handler; within this class only RefreshTask changes mode, which isMemoryType
 * reports.
 */
package core.lib.subscription

import com.lorlavo.comm.AppGlobals
import io.reactivex.schedulers.Schedulers

class ServerConfigCache {
    companion object {
        /**
         * Written only by loader results, never by the local store read, and set to null when a
         * loader delivers null.
         */
        var cachedConfig: ServerConfig? = null

        // 1 until a remote load has delivered its config, then 2
        var mode = 1

        val isMemoryType: Boolean
            get() = mode == 1

        fun loadConfig(listener: ServerConfigUpdateCallback) {
            val cached = cachedConfig
            if (cached != null) {
                // This branch runs on the caller's thread, so the listener gets the cached config
                // before loadConfig returns.
                cached.setMemoryType()
                listener.onConfig(cached)
            } else {
                Schedulers.io().scheduleDirect(LocalLoadTask(listener))
            }
        }

        fun refreshWithCallback(callback: LoadCallback? = null) {
            Schedulers.io().scheduleDirect(RefreshTask(callback))
        }

        fun refresh() = refreshWithCallback()

        fun fetchRemote(callback: LoadCallback?) {
            // Unlike refresh, the load starts on the caller's thread and mode is left unchanged.
            ServerConfigLoader(AppGlobals.application).loadFromNetwork(FetchToCacheCallback(callback))
        }

        private class FetchToCacheCallback(private val callback: LoadCallback?) : ServerConfigLoader.ServerConfigListener {
            override fun onLoaded(config: ServerConfig?) {
                ServerConfigCache.cachedConfig = config
                AppGlobals.mainHandler.post {
                    callback?.onLoaded(ServerConfigCache.cachedConfig)
                }
            }
        }

        private class LocalLoadTask(private val listener: ServerConfigUpdateCallback) : Runnable {
            override fun run() {
                // onStart runs on the io thread here; if the store holds nothing, the listener,
                // passed on as a LoadCallback, sees onStart again on the main thread before
                // onLoaded.
                listener.onStart()
                val config = ServerConfigStore(AppGlobals.application).loadConfig()
                if (config != null) {
                    AppGlobals.mainHandler.post {
                        listener.onConfig(config)
                    }
                } else {
                    ServerConfigCache.refreshWithCallback(listener)
                }
            }
        }

        private class RefreshTask(private val callback: LoadCallback?) : Runnable {
            override fun run() {
                ServerConfigCache.mode = 1
                AppGlobals.mainHandler.post {
                    callback?.onStart()
                }
                ServerConfigLoader(AppGlobals.application).load(object : ServerConfigLoader.ServerConfigListener {
                    override fun onLoaded(config: ServerConfig?) {
                        ServerConfigCache.cachedConfig = config
                        ServerConfigCache.mode = 2
                        AppGlobals.mainHandler.post {
                            // cachedConfig is read when the posted block runs, so a later load
                            // that finishes first would hand over its config instead.
                            callback?.onLoaded(ServerConfigCache.cachedConfig)
                        }
                    }
                })
            }
        }
    }
}
