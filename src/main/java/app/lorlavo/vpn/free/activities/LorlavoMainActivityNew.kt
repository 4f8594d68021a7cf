/*
 * Hosts a three-page swipe pager, with locations at index 0, the connect screen at 1 and settings
 * at 2, and serves as the view the main presenter drives through connection states. The presenter
 * is attached in onCreate. Its callbacks (showPreparing, showPrepared, showConnecting,
 * showConnected, showIdle, showError) lock or unlock pager swiping and the tab strip, and pass
 * state to whichever fragments the fragment manager holds. Page scroll callbacks fade the
 * fragments' backgrounds so the center page reads as opaque. Stored preference values decide the
 * one-off dialogs: a pending disconnect restriction notice, an update prompt and a rate-us popup
 * on the second connection.
 */
package app.lorlavo.vpn.free.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.adapter.TabsPagerAdapter
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.adlibs.admob.AdMobManager
import app.lorlavo.vpn.free.adlibs.admob.AdUnitIds
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.main.presenter.MainContract
import app.lorlavo.vpn.free.main.presenter.MainPresenter
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.pojo.Regions
import app.lorlavo.vpn.free.screens.LocationsFragment
import app.lorlavo.vpn.free.screens.MainFragment
import app.lorlavo.vpn.free.screens.SettingsFragment
import app.lorlavo.vpn.free.service.NotificationService
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import app.lorlavo.vpn.free.widget.ConfirmPopupWindow
import app.lorlavo.vpn.free.widget.popupwindow.RateUsPop
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import core.lib.subscription.RemoteConfigHolder
import core.lib.utils.PrefsUtils
import kotlinx.android.synthetic.main.main_activity.*

class LorlavoMainActivityNew : CompatStatusBarActivity(), MainContract.MainView {

    // Obtained at construction, before onCreate runs. It receives this view only through attach in
    // onCreate, and onDestroy releases it through unregister and PresenterProvider.clear.
    val presenter: MainPresenter = PresenterProvider.getMainPresenter(this)

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        // Position is the left page of the pair being swiped between. Between pages 0 and 1, the
        // offset rises from 0 to 1 toward the center, so alpha equals it: halfway, all three
        // backgrounds sit at 0.5. Between pages 1 and 2, alpha is 1 minus the offset, so a quarter
        // of the way to settings gives 0.75. At position 1 with offset 0 nothing is set, and the
        // value from onPageSelected stays.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (position == 0) {
                getConnectFragment()?.setBackgroundAlpha(positionOffset)
                getSettingsFragment()?.setBackgroundAlpha(positionOffset)
                getServerListFragment()?.setBackgroundAlpha(positionOffset)
            } else if (positionOffset > 0) {
                getConnectFragment()?.setBackgroundAlpha(1 - positionOffset)
                getSettingsFragment()?.setBackgroundAlpha(1 - positionOffset)
                getServerListFragment()?.setBackgroundAlpha(1 - positionOffset)
            }
        }

        // Settling on the center page makes every background opaque. Settling on either side page
        // keeps the connect screen opaque but clears the other two to 0.
        override fun onPageSelected(position: Int) {
            if (position == 1) {
                getConnectFragment()?.setBackgroundAlpha(1f)
                getSettingsFragment()?.setBackgroundAlpha(1f)
                getServerListFragment()?.setBackgroundAlpha(1f)
            } else {
                getConnectFragment()?.setBackgroundAlpha(1f)
                getSettingsFragment()?.setBackgroundAlpha(0f)
                getServerListFragment()?.setBackgroundAlpha(0f)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // The pager is set up before the presenter is attached. Until the adapter has created a
        // page, the fragment getters return null and every callback skips that page through the
        // safe calls.
        setupViewPager()

        presenter.attach(this)
        val config = RemoteConfigHolder.config
        // The guide screen opens only when its interval has expired, the user is not VIP, and
        // remote config is loaded with at least one product. The current time is then stored for
        // the next expiry check.
        if (ConfigClient.isStartGuideExpired() && !VipManager.isVip() && config != null && config.products.size > 0) {
            startActivity(GuideActivity.newIntent(this))
            ConfigClient.setStartGuideTime(System.currentTimeMillis())
        }

        // The minimum version code defaults to 0 when it was never stored. Only an install whose
        // version code is strictly below the stored minimum gets the update dialog, which uses the
        // stored URL.
        val minVersionCode = PrefsUtils.getInstance(application).getInt(PrefsUtils.KEY_LATEST_VERSION_CODE, 0)
        val openUrl = PrefsUtils.getInstance(application).getString(PrefsUtils.KEY_OPEN_URL, "")
        if (packageManager.getPackageInfo(packageName, 0).versionCode < minVersionCode) {
            showUpdateDialog(openUrl)
        }

        // Non-VIP users see an interstitial on every onCreate, and that includes recreation after
        // a configuration change.
        if (!VipManager.isVip()) {
            AdMobManager.showInterstitial(AdUnitIds.primaryAdUnitId)
        }
    }

    private fun setupViewPager() {
        // The adapter must be set before currentItem. Starting at item 1 puts the connect screen
        // in the middle, with locations to its left and settings to its right.
        contentViewPager.adapter = TabsPagerAdapter(supportFragmentManager)
        contentViewPager.currentItem = 1
        contentViewPager.addOnPageChangeListener(pageChangeListener)
        // With a limit of 2, the pager keeps all three pages alive even from an edge page, so the
        // tag lookups below keep finding every fragment.
        contentViewPager.offscreenPageLimit = 2
        mainTab.setViewPager(contentViewPager)
        // Swiping stays off until showPrepared enables it.
        contentViewPager.scrollEnabled = false
    }

    private fun getConnectFragment(): MainFragment? {
        // The plain as cast throws ClassCastException if the fragment at index 1 is of another
        // class. The sibling getters behave the same way, so the adapter's page order must stay
        // locations, connect, settings.
        return if (getFragmentAt(1) != null) {
            getFragmentAt(1) as MainFragment
        } else {
            null
        }
    }

    private fun getSettingsFragment(): SettingsFragment? {
        return if (getFragmentAt(2) != null) {
            getFragmentAt(2) as SettingsFragment
        } else {
            null
        }
    }

    private fun getServerListFragment(): LocationsFragment? {
        return if (getFragmentAt(0) != null) {
            getFragmentAt(0) as LocationsFragment
        } else {
            null
        }
    }

    // Pager fragments are looked up by the tag FragmentPagerAdapter assigns to them
    private fun getFragmentAt(index: Int): Fragment? {
        // Example: index 2 builds "android:switcher:" followed by the numeric pager id and ":2".
        // The lookup returns null until the adapter has added that page.
        val tag = "android:switcher:" + R.id.contentViewPager + ":" + index
        return supportFragmentManager.findFragmentByTag(tag)
    }

    override fun onStart() {
        super.onStart()
        // The flag is consumed once: after the dialog shows it is reset to false, so a later
        // onStart or showIdle does not repeat the same notice.
        val showDisconnectDialog = PrefsUtils.getInstance(this).getBoolean(PrefsUtils.KEY_DISCONNECT_DIALOG, false)
        if (showDisconnectDialog) {
            showRestrictionDialog()
            PrefsUtils.getInstance(this).putBoolean(PrefsUtils.KEY_DISCONNECT_DIALOG, false)
        }
    }

    override fun showPreparing() {
        Logger.log("quill onPreparing")
        // Preparing clears the location list, hides the upgrade entry and locks swiping, which is
        // the same state setupViewPager starts in.
        getServerListFragment()?.resetAdapter()
        getConnectFragment()?.setUpgradeVisible(false)
        contentViewPager.scrollEnabled = false
    }

    override fun showPrepared() {
        Logger.log("quill onPrepared")
        getConnectFragment()?.setUpgradeVisible(true)
        contentViewPager.scrollEnabled = true
    }

    override fun showServerError() {
        // Drops back to the preparing state first, so the pager stays locked while the error
        // dialog is up.
        showPreparing()
        Logger.log("onServerRetrieveError")
        // Declared before the builder so the click listener can capture it. It is assigned before
        // showDialog, so the !! in the listener holds once the button can be pressed.
        var errorDialog: ConfirmPopupWindow? = null
        val builder = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_error_configs_title)).setDesc(getString(R.string.dialog_error_configs_desc)).setConfirmText(getString(R.string.dialog_error_configs_btn)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
            override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                this@LorlavoMainActivityNew.presenter.fetchServers()
                errorDialog!!.closeDialog()
            }
        })
        // While the activity is finishing, no dialog is built or shown, and the screen stays in
        // its preparing state.
        if (!isFinishing) {
            errorDialog = builder.build(this)
            errorDialog.showDialog()
        }
    }

    override fun showRegions(regions: Regions?, regionsMap: LinkedHashMap<String, Regions>) {
        // An empty map returns the screen to the preparing state. The regions argument may be null
        // and is passed through unchanged.
        if (!regionsMap.isEmpty()) {
            getServerListFragment()?.setRegions(regions, regionsMap)
        } else {
            showPreparing()
        }
    }

    override fun setSelectedRegion(fastestMode: Boolean, region: Regions?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 70 is handled here. RESULT_OK starts the connection. Any other result
        // reports a disconnect to the presenter and offers a dialog: its confirm button only
        // closes it, and its cancel button opens settings.
        if (requestCode == 70) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.startConnection()
            } else {
                presenter.onVpnDisconnected()

                var permissionDialog: ConfirmPopupWindow? = null
                val builder = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_error_permission_title)).setDesc(getString(R.string.dialog_error_permission_desc)).setConfirmText(getString(R.string.all_btn_trylater)).setCancelText(getString(R.string.all_btn_settings)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
                    override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                        permissionDialog!!.closeDialog()
                    }
                }).setCancelListener(object : ConfirmPopupWindow.OnButtonClickListener {
                    override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                        try {
                            // VPN settings are tried first. If starting that activity throws,
                            // general settings open instead, and the finally block closes the
                            // dialog in every case, even when the fallback throws too.
                            try {
                                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                            } catch (ex: Exception) {
                                startActivity(Intent(Settings.ACTION_SETTINGS))
                            }
                        } finally {
                            permissionDialog!!.closeDialog()
                        }
                    }
                })
                permissionDialog = builder.build(this)
                // Showing is delayed 500 ms on the main thread. permissionDialog is assigned
                // before that, so the !! in both listeners holds.
                AppGlobals.runOnMainDelayed({ permissionDialog.showDialog() }, 500)
            }
        }
    }

    override fun setHeaderConnected(connected: Boolean) {
        getServerListFragment()?.setHeaderConnected(connected)
    }

    override fun setConnected(connected: Boolean) {
        getConnectFragment()?.setConnected(connected)
    }

    override fun showConnecting() {
        // Connecting locks both swiping and tab taps and jumps to the center page. They stay
        // locked until showConnected, showIdle, showError or the not-connected path of showDialog
        // unlocks them.
        contentViewPager.scrollEnabled = false
        mainTab.setEnable(false)

        contentViewPager.currentItem = 1
        getConnectFragment()?.startConnecting()
    }

    override fun showConnected() {
        contentViewPager.scrollEnabled = true
        mainTab.setEnable(true)

        getConnectFragment()?.showConnected()
        // Side pages are dimmed to 0.6 while connected, against 0.2 in showIdle.
        getServerListFragment()?.setBackgroundAlpha(0.6f)
        getSettingsFragment()?.setBackgroundAlpha(0.6f)
        NotificationService.send(this, "connected")
        // The counter is read, incremented and written back on each connection. Example: a stored
        // 1 becomes 2, and 3 seconds later the rate-us popup appears; a stored 2 becomes 3 and no
        // popup shows. The popup is therefore tied to exactly the second connection, and the
        // delayed block checks this local copy rather than re-reading it.
        var connectedTimes = PrefsUtils.getInstance(this).getInt(PrefsUtils.KEY_CONNECTED_TIMES, 0)
        Logger.log("connectedTimes = $connectedTimes")
        connectedTimes++
        PrefsUtils.getInstance(this).putInt(PrefsUtils.KEY_CONNECTED_TIMES, connectedTimes)
        AppGlobals.runOnMainDelayed({
            if (connectedTimes == 2) {
                RateUsPop(this@LorlavoMainActivityNew).showPopupWindow()
            }
        }, 3000)
    }

    override fun showDisconnected() {
        getConnectFragment()?.showDisconnected()
        getSettingsFragment()?.updatePremiumViews()
    }

    override fun showReconnecting() {
        getConnectFragment()?.connect()
    }

    override fun showIdle() {
        contentViewPager.scrollEnabled = true
        mainTab.setEnable(true)
        // Uses the same consume-once flag as onStart. It then resets the connect screen and header
        // and dims the side pages to 0.2.
        val showDisconnectDialog = PrefsUtils.getInstance(this).getBoolean(PrefsUtils.KEY_DISCONNECT_DIALOG, false)
        if (showDisconnectDialog) {
            showRestrictionDialog()
            PrefsUtils.getInstance(this).putBoolean(PrefsUtils.KEY_DISCONNECT_DIALOG, false)
        }
        getConnectFragment()?.showDisconnected()
        getServerListFragment()?.resetHeader()
        getServerListFragment()?.setBackgroundAlpha(0.2f)
        getSettingsFragment()?.setBackgroundAlpha(0.2f)
        NotificationService.send(this, "disconnected")
    }

    override fun showDialog(block: () -> Unit) {
        // When connected, block runs only if the user confirms in the disconnect dialog, and
        // swiping and tabs are left as they are. When not connected, block runs right away and
        // both are re-enabled.
        if (presenter.isConnected()) {
            val dialog = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_disconnect_title)).setDesc(getString(R.string.dialog_disconnect_desc)).setConfirmText(getString(R.string.dialog_disconnect_btn_yes)).setCancelText(getString(R.string.dialog_disconnect_btn_no)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
                override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                    block()
                    dialog.closeDialog()
                }
            }).setCancelListener(object : ConfirmPopupWindow.OnButtonClickListener {
                override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                    dialog.closeDialog()
                }
            })
                    .build(this)
            dialog.showDialog()
        } else {
            block()
            contentViewPager.scrollEnabled = true
            mainTab.setEnable(true)
        }
    }

    override fun setConnectState(connected: Boolean, block: () -> Unit) {
        // Only a non-VIP user asking to connect sees the restriction dialog. There, Continue runs
        // block, and the upgrade button closes the dialog and then attaches a dismiss listener
        // that opens UpgradeActivity. Every other case runs block directly.
        if (connected) {
            if (!VipManager.isVip()) {
                val dialog = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_restriction_title_connect)).setDesc(getString(R.string.dialog_restriction_desc_connect)).setConfirmText(getString(R.string.dialog_restriction_btn_continue)).setCancelText(getString(R.string.all_prompt_upgrade_title)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
                    override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                        block()
                        dialog.closeDialog()
                    }
                }).setCancelListener(object : ConfirmPopupWindow.OnButtonClickListener {
                    override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                        dialog.closeDialog()
                        dialog.setOnDismissListener(object : BasePopupWindow.OnDismissListener {
                            override fun onDismiss() {
                                startActivity(Intent(this@LorlavoMainActivityNew, UpgradeActivity::class.java))
                            }
                        })
                    }
                })
                        .build(this)
                dialog.showDialog()
            } else {
                block()
            }
        } else {
            block()
        }
    }

    private fun showRestrictionDialog() {
        // Reconnect passes false to presenter.connectVpn. The upgrade button uses the same
        // close-then-set-listener order as in setConnectState.
        val dialog = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_restriction_title_disconnect)).setDesc(getString(R.string.dialog_restriction_desc_disconnect)).setConfirmText(getString(R.string.dialog_restriction_btn_reconnect)).setCancelText(getString(R.string.all_prompt_upgrade_title)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
            override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                presenter.connectVpn(false)
                dialog.closeDialog()
            }
        }).setCancelListener(object : ConfirmPopupWindow.OnButtonClickListener {
            override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                dialog.closeDialog()
                dialog.setOnDismissListener(object : BasePopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        startActivity(Intent(this@LorlavoMainActivityNew, UpgradeActivity::class.java))
                    }
                })
            }
        }).build(this)
        dialog.showDialog()
    }

    private fun showUpdateDialog(url: String) {
        // The confirm listener opens the stored URL with ACTION_VIEW and does not call
        // closeDialog.
        val dialog = ConfirmPopupWindow.Builder().setTitle(getString(R.string.dialog_update_title)).setDesc(getString(R.string.dialog_update_desc)).setConfirmText(getString(R.string.dialog_update_btn)).setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
            override fun onClick(dialog: ConfirmPopupWindow, view: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }).build(this)
        dialog.showAndExitOnDismiss()
    }

    override fun showError(state: Int) {
        // Errors unlock swiping and tabs, undoing showConnecting, and pass the state code
        // unchanged to the connect screen.
        contentViewPager.scrollEnabled = true
        mainTab.setEnable(true)
        getConnectFragment()?.showError(state)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the attach in onCreate and with the PresenterProvider call that created the
        // presenter field.
        presenter.unregister()
        PresenterProvider.clear()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back on a side page returns to the center page and consumes the event. On the center
        // page, or for any other key, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Handle the back button event
            if (contentViewPager.currentItem != 1) {
                contentViewPager.currentItem = 1
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
