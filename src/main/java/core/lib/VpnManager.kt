/*
 * Starts and stops the VPN service. connect hands the config write to AsyncRunner, and its success
 * consumer starts OVService and then calls onSuccess. An error from the write goes to onError, and
 * in that case the service is not started.
 */
package core.lib

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import com.valdetor.lib.openvpn.OVService
import core.lib.subscription.VpnServer
import core.lib.utils.AsyncRunner
import io.reactivex.functions.Consumer
import java.util.concurrent.Callable

object VpnManager {

    private fun startService(context: Context) {
        try {
            // The returned Intent is discarded and exceptions are only logged, so the service
            // start below still runs.
            VpnService.prepare(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val intent = Intent(context, OVService::class.java)
        // From Android 8.0 a background start needs startForegroundService, after which the
        // service must call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stop() {
        OVService.stop()
    }

    @SuppressLint("CheckResult")
    fun connect(
        context: Context,
        server: VpnServer,
        onSuccess: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ) {
        AsyncRunner.runAsync(
            Callable { ConfigFileWriter().writeConfig(server) },
            Consumer {
                startService(context)
                onSuccess?.invoke()
            },
            Consumer { onError?.invoke(it) }
        )
    }
}
