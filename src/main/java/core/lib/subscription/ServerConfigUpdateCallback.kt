/*
 * Extends LoadCallback with an onConfig hook that may receive a null config.
 */
package core.lib.subscription

interface ServerConfigUpdateCallback : LoadCallback {
    fun onConfig(serverConfig: ServerConfig?)
}
