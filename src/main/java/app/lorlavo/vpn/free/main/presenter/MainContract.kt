package app.lorlavo.vpn.free.main.presenter

import app.lorlavo.vpn.free.pojo.Regions

interface MainContract {

    interface MainView {
        fun setVisible(visible: Boolean)
        fun showLoading()
        fun hideLoading()
        fun showEmpty()
        fun showError(state: Int)
        fun showDisconnected()
        fun showReconnecting()
        fun showConnected()
        fun showIdle()
        fun setConnecting(connecting: Boolean)
        fun setSelectedRegion(auto: Boolean, server: Regions?)
        fun setConnectState(connected: Boolean, listener: () -> Unit)
        fun showDialog(listener: () -> Unit)
        fun showRegions(autoRegion: Regions?, regionList: LinkedHashMap<String, Regions>)
        fun showSubscribed()
    }

    interface VpnContract {
        fun connectVpn(connectState: Boolean = true)
    }

}
