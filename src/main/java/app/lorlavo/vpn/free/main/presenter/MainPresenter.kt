/*
 * Runs the main screen's VPN flow: it turns the server config into a map of regions, restores or
 * picks the selected region, pings regions to show latency and find a fastest one, and starts or
 * stops connections through VpnStarter and VpnManager. Three flags (connecting, connected,
 * switching) are changed by user actions such as connectVpn, onRegionSelected and selectFastest,
 * and by VPN state events from EventBus. attach must run first, because it sets the context and
 * globalPrefs that most methods read, and unregister undoes its EventBus registration. Fastest
 * mode and the saved region id live in preferences, so each method reads them again instead of
 * keeping its own copy.
 */
package app.lorlavo.vpn.free.main.presenter

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.adlibs.admob.AdMobManager
import app.lorlavo.vpn.free.adlibs.admob.AdUnitIds
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.Marker
import app.lorlavo.vpn.free.event.StateHolder
import app.lorlavo.vpn.free.main.presenter.MainContract.MainView
import app.lorlavo.vpn.free.main.presenter.MainContract.VpnContract
import app.lorlavo.vpn.free.pojo.Regions
import app.lorlavo.vpn.free.service.AutoDisconnectService
import app.lorlavo.vpn.free.utils.VpnStarter
import app.lorlavo.vpn.free.widget.ConfirmPopupWindow
import common.task.executor.TaskExecutor
import com.google.gson.internal.LinkedTreeMap
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import com.lorlavo.comm.utils.RetryPolicy
import com.lorlavo.comm.utils.TimeEvent
import core.lib.VpnManager
import core.lib.VpnState
import core.lib.ping.PingCallback
import core.lib.ping.PingTask
import core.lib.subscription.LoadCallback
import core.lib.subscription.ServerConfig
import core.lib.subscription.ServerConfigCache
import core.lib.subscription.ServerConfigUpdateCallback
import core.lib.subscription.VpnServer
import core.lib.subscription.VpnServerSelector
import core.lib.utils.PrefsUtils
import core.lib.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every UI change goes through view. The presenter keeps no lifecycle of its own beyond attach and
 * unregister.
 */
class MainPresenter(val view: MainView) : VpnContract {

    /**
     * True from the start of a connect attempt until a connected, disconnected or error event.
     * While true, connectVpn cancels instead of starting.
     */
    private var connecting = false
    /**
     * Set only from onVpnConnected, onVpnDisconnected, onVpnError and restoreRegion, so it follows
     * the last VPN state seen.
     */
    private var connected = false
    /**
     * Set when the user changes region or confirms a switch while connected. It makes
     * tryDisconnect stop without asking for confirmation.
     */
    private var switching = false

    private lateinit var globalPrefs: PrefsUtils
    private lateinit var serverList: LinkedHashMap<String, Regions>
    private lateinit var currentRegion: Regions
    private lateinit var context: Context
    private var vpnConnection: VpnStarter? = null
    private var serverConfig: ServerConfig? = null
    /**
     * The region picked by the fastest-mode ping. It is cleared when the user picks a region by
     * hand and may still be null when shown.
     */
    private var fastRegion: Regions? = null
    /**
     * Non-null only while the bypass popup is open, which stops a second popup from stacking on
     * top.
     */
    var dialog: ConfirmPopupWindow? = null

    private val regionCache = HashMap<String, LinkedTreeMap<String, String>>()

    /**
     * Must be called before any other method. The interstitial is preloaded only for non-VIP
     * users.
     */
    fun attach(context: Context) {
        this.context = context
        EventBus.getDefault().register(this)
        globalPrefs = PrefsUtils.getInstance(context)
        if (!VipManager.isVip()) {
            initAdmob()
        }
    }

    private fun initAdmob() {
        AdMobManager.loadInterstitial(context, AdUnitIds.secondaryAdUnitId)
    }

    /**
     * Matches the saved region against the current VPN state. An empty saved id does nothing. An
     * id missing from the new list stops the VPN. A live connection to a VIP region without VIP
     * also stops it. It reads serverList, so it runs only after loadServerConfig has assigned it.
     */
    private fun restoreRegion() {
        val regionId = globalPrefs.getString(PrefsUtils.CURRENT_REGION_ID, "")
        val fastestMode = globalPrefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
        if (regionId.isNotEmpty()) {
            val region = serverList[regionId]
            if (region != null) {
                connected = VpnState.isConnected
                if (connected) {
                    if (fastestMode) fastRegion = region
                    if (region.isVipRegion) {
                        if (VipManager.isVip()) {
                            view.setConnected(connected)
                            view.setSelectedRegion(fastestMode, region)
                        } else {
                            VpnManager.stop()
                        }
                    } else {
                        view.setConnected(connected)
                        view.setSelectedRegion(fastestMode, region)
                    }
                } else {
                    view.setConnected(connected)
                }
            } else {
                VpnManager.stop()
            }
        }
    }

    /**
     * 获取服务器列表
     */
    fun fetchServers() {
        // The preparing state is shown only when no cached config exists yet, so a list already on
        // screen is not hidden.
        if (ServerConfigCache.cachedConfig == null) {
            view.showPreparing()
        }
        // Both onLoaded and onConfig lead into loadServerConfig. A null result from onLoaded shows
        // an error only if no list was ever built.
        ServerConfigCache.loadConfig(object : ServerConfigUpdateCallback {
            override fun onLoaded(config: ServerConfig?) {
                if (config != null) {
                    loadServerConfig(config)
                } else {
                    if (!this@MainPresenter::serverList.isInitialized) {
                        view.showServerError()
                    }
                }
            }

            override fun onConfig(config: ServerConfig?) {
                if (config != null) {
                    loadServerConfig(config)
                } else {
                    view.showPreparing()
                }
            }

            override fun onFailed() {}
        })
    }

    /**
     * 更新服务器列表
     */
    private fun refreshServiceList() {
        // Runs on TaskExecutor. A null config hands this same method back to RetryPolicy, and a
        // success resets the policy.
        TaskExecutor.getInstance().execute({
            ServerConfigCache.refreshWithCallback(object : LoadCallback {
                override fun onLoaded(config: ServerConfig?) {
                    if (config != null) {
                        Logger.log("forceRefreshServiceList = $config")
                        loadServerConfig(config)
                        RetryPolicy.reset()
                    } else {
                        Logger.log("forceRefreshServiceList failed")
                        RetryPolicy.retryPolicy(this@MainPresenter::refreshServiceList)
                    }
                }

                override fun onFailed() {

                }
            })
        })
    }

    private fun loadServerConfig(config: ServerConfig) {
        serverConfig = config
        val serverMap = LinkedHashMap<String, Regions>()
        // Keys are region_id. When two servers share a key, the later one wins. LinkedHashMap keeps
        // the server order for display.
        if (config.servers.isNotEmpty()) {
            val size = config.servers.size
            for (i in 0 until size) {
                // Every region starts with avgRtt -2, which pingAllRegions treats as "no result
                // yet".
                serverMap[config.servers[i].region_id] = Regions(false, false, false, -2, config.servers[i].premium, config.servers[i])
            }
        }
        // In manual mode the saved region is marked as clicked only if it still exists and has
        // instances. Otherwise the view gets fastRegion, which can still be null on the first
        // load.
        val fastestMode = globalPrefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
        if (!fastestMode) {
            val savedRegionId = globalPrefs.getString(PrefsUtils.CURRENT_REGION_ID, "")
            val savedRegion = if (savedRegionId.isNotEmpty()) serverMap[savedRegionId] else null
            if (savedRegion != null && savedRegion.region.instances.isNotEmpty()) {
                savedRegion.isClickItem = true
                view.setHeaderConnected(false)
                view.setSelectedRegion(fastestMode, savedRegion)
            } else {
                // 如果保存的区域无效，切换到最快模式
                globalPrefs.putBoolean(PrefsUtils.CLICK_FASTEST_REGION, true)
                view.setSelectedRegion(true, fastRegion)
            }
        }
        // Assigned only after the selection step, but before restoreRegion and the ping pass,
        // which both read it. The null callback makes the ping only update the latency display.
        this.serverList = serverMap
        restoreRegion()
        view.showPrepared()
        view.showRegions(fastRegion, serverList)
        pingAllRegions(null)
    }

    /**
     * Marks exactly one entry as clicked by matching region_id, leaves fastest mode and saves the
     * id. While connected it only flags a switch and asks the view to reconnect. Otherwise it
     * connects at once.
     */
    fun onRegionSelected(pos: Int, region: Regions) {
        for (entry in serverList.entries) {
            entry.value.isClickItem = entry.key == region.region.region_id
        }
        globalPrefs.putBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
        fastRegion = null
        globalPrefs.putString(PrefsUtils.CURRENT_REGION_ID, region.region.region_id)
        view.showRegions(fastRegion, serverList)
        if (connected) {
            switching = true
            view.showReconnecting()
        } else {
            connectVpn()
        }
    }

    /**
     * All click marks are cleared, but fastRegion is kept so the list can still show the last
     * fastest pick.
     */
    fun selectFastest() {
        globalPrefs.putBoolean(PrefsUtils.CLICK_FASTEST_REGION, true)
        for (entry in serverList.entries) {
            entry.value.isClickItem = false
        }
        view.showRegions(fastRegion, serverList)
        if (connected) {
            switching = true
            view.showReconnecting()
        } else {
            connectVpn()
        }
    }

    /**
     * A single tap toggles the state. While connecting it cancels, while connected it disconnects,
     * and otherwise it starts a connection. The start work runs in the lambda given to
     * view.setConnectState, so the view decides when, or whether, it runs. An empty or unloaded
     * list returns silently.
     */
    override fun connectVpn(force: Boolean) {
        Logger.log("isConnecting() = ${isConnecting()}    isConnected = $connected")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect needs API 26. Older devices use the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(10)
        }
        if (isConnecting()) {
            cancelConnecting()
        } else if (connected) {
            tryDisconnect()
        } else {
            if (!::serverList.isInitialized || serverList.isEmpty()) {
                return
            }
            view.setConnectState(force) {
                // Both network checks must pass. Otherwise the attempt ends with onVpnError(2).
                if (Utils.isNetworkAvailable(context) && Utils.isNetworkConnect(context)) {
                    val isConnectFast = globalPrefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
                    // Set before pinging, so a second tap during the ping goes to cancelConnecting().
                    connecting = true
                    switching = false
                    view.showConnecting()
                    if (isConnectFast) {
                        // The first ping result from any region decides. A success picks that
                        // region even if another would later measure lower, and a first result
                        // that is a failure reports error 0.
                        pingAllRegions(object : RegionCallback {
                            override fun onRegionReady(fastRegion: Regions?) {
                                if (fastRegion != null) {
                                    this@MainPresenter.fastRegion = fastRegion
                                    currentRegion = this@MainPresenter.fastRegion!!
                                    // Saving the id lets a later manual restore find the region
                                    // used in fastest mode.
                                    globalPrefs.putString(PrefsUtils.CURRENT_REGION_ID, currentRegion.region.region_id)
                                    val server = VpnServerSelector.selectBest(this@MainPresenter.fastRegion!!.region)
                                    Logger.log("speed", "connect fast region = ${fastRegion.region.region_id}   ${server!!.ip}:${server.port}")
                                    vpnConnection = VpnStarter(context as Activity, server)
                                    // The result of start only decides whether the header shows
                                    // the region. The flags stay as set until a state event
                                    // arrives.
                                    if (vpnConnection!!.start()) {
                                        view.setSelectedRegion(isConnectFast, currentRegion)
                                    }
                                } else {
                                    onVpnError(0)
                                }
                            }
                        })
                        return@setConnectState
                    }
                    val savedRegionId = globalPrefs.getString(PrefsUtils.CURRENT_REGION_ID, "")
                    // Manual mode uses the saved region id and lets VpnServerSelector choose the
                    // best instance inside that region.
                    currentRegion = serverList[savedRegionId] as Regions
                    view.showRegions(fastRegion, serverList)
                    val server = VpnServerSelector.selectBest(currentRegion.region)
                    vpnConnection = VpnStarter(context as Activity, server!!)
                    if (vpnConnection!!.start()) {
                        view.setSelectedRegion(isConnectFast, currentRegion)
                    }
                    return@setConnectState
                }
                onVpnError(2)
            }
        }
    }

    /**
     * Cancelling goes through the same path as disconnecting.
     */
    fun cancelConnecting() {
        tryDisconnect()
    }

    /**
     * A stop started by the user goes through a confirm dialog, and a stop during a switch happens
     * at once. The flags are reset later by onVpnDisconnected when state 9 arrives.
     */
    fun tryDisconnect() {
        if (!switching) {
            view.showDialog { VpnManager.stop() }
        } else {
            VpnManager.stop()
        }
    }

    /**
     * Same branch as the end of onRegionSelected. The bypass popup calls it so a change can take
     * effect by reconnecting.
     */
    fun confirmSwitch() {
        if (connected) {
            switching = true
            view.showReconnecting()
        } else {
            connectVpn()
        }
    }

    /**
     * Reuses the VpnStarter from the last connectVpn. After a disconnect it does nothing, because
     * onVpnDisconnected clears vpnConnection.
     */
    fun startConnection() {
        val vpnConnection = this.vpnConnection
        if (vpnConnection != null) {
            val fastestMode = globalPrefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
            vpnConnection.start()
            connecting = true
            switching = false
            view.showConnecting()
            view.setSelectedRegion(fastestMode, currentRegion)
        }
    }

    /**
     * For non-VIP users each successful connection starts AutoDisconnectService.
     */
    fun onVpnConnected() {
        connecting = false
        connected = true
        switching = false
        view.showConnected()
        if (!VipManager.isVip()) {
            AutoDisconnectService.start(context)
        }
    }

    /**
     * In fastest mode the header selection is cleared, because the next connect picks the region
     * again.
     */
    fun onVpnDisconnected() {
        Logger.log("onDisConnectedVpn")
        vpnConnection = null
        connecting = false
        connected = false
        view.showIdle()
        val fastestMode = globalPrefs.getBoolean(PrefsUtils.CLICK_FASTEST_REGION, false)
        if (fastestMode) {
            view.setSelectedRegion(true, null)
        }
    }

    /**
     * Resets all three flags. Codes seen here are 0 for a ping failure or state 8, and 2 for no
     * network.
     */
    fun onVpnError(errorCode: Int) {
        connecting = false
        switching = false
        connected = false
        view.showError(errorCode)
    }

    fun isConnecting(): Boolean {
        return connecting
    }

    fun isConnected(): Boolean {
        return connected
    }

    /**
     * Called once per pingAllRegions call, with the first region whose ping finishes, or with null
     * if that first ping failed.
     */
    interface RegionCallback {
        fun onRegionReady(region: Regions?)
    }

    /**
     * Non-VIP users skip VIP regions. Each other region gets avgRtt reset to -2 and its own
     * PingTask over all its instances, and all the tasks run side by side.
     */
    fun pingAllRegions(callback: RegionCallback?) {
        if (!::serverList.isInitialized || serverList.isEmpty()) return

        val isVip = VipManager.isVip()
        // Shared by every region's callbacks, so onRegionReady fires at most once per call.
        var callbackInvoked = false

        // 并发 ping 所有区域的所有服务器 IP
        for (key in serverList.keys) {
            val region = serverList[key]
            if (!isVip && region!!.isVipRegion) {
                continue
            }
            region!!.avgRtt = -2L
            val pingTask = PingTask(context)

            pingTask.setCallback(object : PingCallback {
                override fun onPingSuccess(server: VpnServer?) {
                    // 如果有回调，立即通知
                    if (callback != null && !callbackInvoked) {
                        callbackInvoked = true
                        callback.onRegionReady(region)
                    }

                    // 更新默认 UI 显示，但不触发 onRegionReady
                    if (region.avgRtt == -2L) {
                        if (server!!.avgRtt > 0) {
                            region.avgRtt = server.avgRtt
                            region.startSpeed = false
                            Logger.log("mView.updateServiceList 1")
                            // The view is refreshed through the main handler so it is updated on
                            // the main thread.
                            AppGlobals.mainHandler.post { view.showRegions(fastRegion, serverList) }
                        }
                    }
                }

                override fun onPingFailed(errorCode: Int) {
                    // 如果有回调，立即通知
                    if (callback != null && !callbackInvoked) {
                        callbackInvoked = true
                        callback.onRegionReady(null)
                    }

                    // 更新默认 UI 显示，但不触发 onRegionReady
                    if (region.avgRtt == -2L) {
                        // -1 marks a region whose ping failed, as distinct from -2 for one not yet
                        // answered.
                        region.avgRtt = -1L
                        region.startSpeed = false
                        Logger.log("mView.updateServiceList 2")
                        AppGlobals.mainHandler.post { view.showRegions(fastRegion, serverList) }
                    }
                }
            })
            // 对该区域的所有服务器 IP 进行 ping
            pingTask.start(region.region.instances)
        }
    }

    /**
     * Pairs with the registration in attach.
     */
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVpnStateChanged(vpnStateEvent: TimeEvent) {
        Logger.log("vpnStateEvent = " + vpnStateEvent.state)
        val state = vpnStateEvent.state
        // 7: connected, 9: disconnected, 8: error
        if (state == 7L) {
            onVpnConnected()
        } else if (state == 9L) {
            onVpnDisconnected()
        } else if (state == 8L) {
            onVpnError(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVipStateChanged(vipStateEvent: StateHolder) {
        Logger.log("onVipPaySuccess  isVip = " + vipStateEvent.state)
        // A VIP change reloads the list, and the ping pass then includes or skips VIP regions to
        // match the new state.
        view.showDisconnected()
        refreshServiceList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBypassAppsChanged(event: Marker) {
        // The popup appears only while connected. Both buttons close it and clear dialog so the
        // next event can show it again. Confirm calls confirmSwitch, which sets switching while
        // connected.
        if (!isConnected()) {
            return
        }
        if (dialog == null) {
            val builder = ConfirmPopupWindow.Builder()
            builder.setTitle(context.getString(R.string.dialog_bypass_changed_title))
                    .setDesc(context.getString(R.string.dialog_bypass_changed_desc))
                    .setCancelText(context.getString(R.string.dialog_rating_btn_later))
                    .setConfirmText(context.getString(R.string.dialog_bypass_changed_btn))
            builder.setCancelListener { popup, anchorView ->
                dialog!!.closeDialog()
                dialog = null
            }
            builder.setConfirmListener { popup, anchorView ->
                confirmSwitch()
                dialog!!.closeDialog()
                dialog = null
            }
            dialog = builder.build(context)
            dialog!!.showDialog()
        }
    }
}
