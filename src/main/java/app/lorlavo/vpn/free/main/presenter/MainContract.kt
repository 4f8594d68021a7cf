/*
 * Defines what the main screen's view must render for VPN connection states, region selection and
 * dialogs, plus a contract for starting a connection.
 */
package app.lorlavo.vpn.free.main.presenter

import app.lorlavo.vpn.free.pojo.Regions

interface MainContract {

    interface MainView {
        fun setConnected(connected: Boolean)
        fun showServerError()
        fun showPreparing()
        fun showPrepared()
        fun showError(state: Int)
        fun showDisconnected()
        fun showReconnecting()
        fun showConnected()
        fun showIdle()
        fun setHeaderConnected(connected: Boolean)
        fun setSelectedRegion(fastestMode: Boolean, region: Regions?)
        fun setConnectState(connected: Boolean, listener: () -> Unit)
        fun showDialog(listener: () -> Unit)
        fun showRegions(autoRegion: Regions?, regionList: LinkedHashMap<String, Regions>)
        fun showConnecting()
    }

    interface VpnContract {
        /**
         * connectState is true when a caller omits it.
         */
        fun connectVpn(connectState: Boolean = true)
    }

}
