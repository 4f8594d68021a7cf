package core.lib.subscription

/**
 * 加载回调
 */
interface LoadCallback {
    /**
     * Called on the main thread before a refresh starts loading.
     */
    fun onStart() {}

    /**
     * 参数 serverConfig 或者为 null
     */
    fun onLoaded(serverConfig: ServerConfig?)

    /**
     * Takes no argument, so no failure reason reaches the caller.
     */
    fun onFailed()
}
