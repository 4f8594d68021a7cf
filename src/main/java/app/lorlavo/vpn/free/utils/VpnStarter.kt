/*
 * Starts a VPN connection to one server through VpnManager. It first asks the system for VPN
 * consent when VpnService.prepare says consent is still needed.
 */
package app.lorlavo.vpn.free.utils

import android.app.Activity
import android.net.VpnService

import core.lib.subscription.VpnServer
import core.lib.VpnManager

class VpnStarter(private val context: Activity, private val server: VpnServer) {
    /**
     * Returns false when the user first has to grant the VPN permission.
     */
    fun start(): Boolean {
        val intent = VpnService.prepare(context)
        return if (intent != null) {
            // The user's answer comes back to the activity's onActivityResult with request code
            // 70.
            context.startActivityForResult(intent, 70)
            false
        } else {
            startVpn()
            true
        }
    }

    private fun startVpn() {
        VpnManager.connect(context, server, null)
    }
}
