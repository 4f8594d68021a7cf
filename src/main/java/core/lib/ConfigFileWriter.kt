/*
 * Builds the OpenVPN config file for a chosen server and exposes its path. The output starts with
 * a management-socket line, then copies the base config (a bundled asset or a file in filesDir)
 * minus its remote lines. It then adds one route per cached server instance, the redirect-gateway
 * directive, and finally the server's own remote block. The path depends only on the app version
 * code, so each write replaces the previous file.
 */
package core.lib

import com.lorlavo.comm.AppGlobals
import core.lib.subscription.ServerConfigCache
import core.lib.subscription.VpnServer
import core.lib.utils.FileCache
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale

class ConfigFileWriter {

    fun writeConfig(server: VpnServer) {
        // FileOutputStream truncates any existing file at this path, so nothing from an earlier
        // write survives.
        val output = BufferedWriter(OutputStreamWriter(FileOutputStream(configFilePath)))

        output.use {
            // Makes the management interface listen on a unix socket inside the app's cache
            // directory.
            val mgmtString = String.format(
                Locale.US,
                "management %s %s",
                "/data/data/%s/cache/mgmtsocket".format(AppGlobals.packageName),
                "unix"
            )
            it.write(mgmtString)
            it.newLine()

            val input = BufferedReader(InputStreamReader(openConfigStream(server)))
            input.use {
                var line = input.readLine()
                while (line != null) {
                    // Dropping these lines leaves server.remoteConfig as the only source of remote
                    // entries. Any line beginning with these characters is skipped, such as
                    // remote-cert-tls, while indented lines are kept.
                    if (!isRemoteLine(line)) {
                        output.write(line)
                        output.newLine()
                        output.flush()
                    }
                    line = input.readLine()
                }

                // Observable.fromIterable without a scheduler emits during subscribe, so the route
                // lines land here, before redirect-gateway.
                writeRoutes(output)
                output.write("redirect-gateway bypass-dhcp")
                output.newLine()
                output.newLine()
                // The remote block goes last, after the directives it depends on.
                output.write(server.remoteConfig)
                output.newLine()
            }
        }
    }

    // Adds a net_gateway route for every known server address.
    private fun writeRoutes(writer: BufferedWriter) {
        // Writes nothing when no config is cached.
        ServerConfigCache.cachedConfig?.let {
            // listOf wraps servers in a one-element list, so the first flatMap unwraps it and the
            // second expands each server into its instances.
            Observable.fromIterable(listOf(it.servers))
                .flatMap { Observable.fromIterable(it) }
                .flatMap { Observable.fromIterable(it.instances) }
                .subscribe(Consumer {
                    writer.newLine()
                    val routeString = String.format(Locale.US, "route %s 255.255.255.0 net_gateway", it.ip)
                    writer.write(routeString)
                    writer.newLine()
                })
        }
    }

    private fun isRemoteLine(s: String): Boolean = s.startsWith("remote")

    /**
     * Reads android.conf from assets for the default configuration, otherwise a filesDir file
     * named by configureVersion.
     */
    private fun openConfigStream(server: VpnServer): InputStream =
        if (server.useDefaultOriginConfigure()) {
            AppGlobals.application.assets.open("android.conf")
        } else {
            File(AppGlobals.application.filesDir, server.configureVersion).inputStream()
        }

    companion object FeatureFlags {
        private val cacheDirPath = AppGlobals.application.cacheDir.absolutePath
        /**
         * A version code of 42 yields "42.conf".
         */
        private val configFileName = String.format(Locale.US, "%d.conf", FileCache.versionCode(AppGlobals.application))
        val configFilePath = "$cacheDirPath/$configFileName"

        /**
         * Reports false both when the file is absent and when the check throws.
         */
        val fileExists: Boolean
            get() {
                try {
                    val file = File(configFilePath)
                    return file.exists()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return false
            }

        /**
         * Whether the server config may be read from its cached file.
         */
        fun isFileCacheEnabled(): Boolean = true
    }

}
