/*
 * Lets the user pick apps to leave out of a list of installed apps, stored in preferences as a
 * ";"-separated string of "className#packageName" entries. onCreate reads the stored names and
 * starts the app loader, and onAppsLoaded matches those names against the loaded map, builds the
 * list and takes a snapshot. Taps on rows or on the header change the shared selection state and
 * save it again right away. Non-VIP users are held to three entries and see an upgrade or payment
 * popup instead. finish compares the final list with the snapshot and posts a Marker event when
 * they differ.
 */
package app.lorlavo.vpn.free.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.adapter.BypassListAdapter
import app.lorlavo.vpn.free.adapter.HeaderListAdapter
import app.lorlavo.vpn.free.auth.LoginPresenter
import app.lorlavo.vpn.free.auth.ResultContract
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.Marker
import app.lorlavo.vpn.free.event.RouteOption
import app.lorlavo.vpn.free.pojo.AppInfo
import app.lorlavo.vpn.free.utils.ScreenUtils
import app.lorlavo.vpn.free.widget.ApplistHeader
import app.lorlavo.vpn.free.widget.RoundedItemDecoration
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.BypassLimitationPop
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import com.lorlavo.applist.AppListContract
import com.lorlavo.applist.AppListLoader
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import core.lib.subscription.RemoteConfigHolder
import core.lib.utils.PrefsUtils
import kotlinx.android.synthetic.main.bypass_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BypassActivity : CompatStatusBarActivity(), View.OnClickListener, PopupMenu.OnMenuItemClickListener,
    HeaderListAdapter.ItemClickListener<AppInfo>, ResultContract.ResultCallback, AppListContract.ResultCallback {

    /**
     * Created once in onAppsLoaded, and later loads only replace its items.
     */
    lateinit var adapter: BypassListAdapter
    private lateinit var applistHeader: ApplistHeader
    /**
     * The full loaded map, keyed by the same names kept in bypassPackages. The filters in the menu
     * rebuild displayedApps from this map.
     */
    lateinit var apps: LinkedHashMap<String, AppInfo>

    private var appLoader = AppListLoader(this)
    private var loginPresenter = LoginPresenter(this)
    private val layoutManager = LinearLayoutManager(this)
    /**
     * The rows the list shows now: every app, or only the non-system ones after the menu filter.
     * Header taps act on these rows only.
     */
    private var displayedApps = ArrayList<AppInfo>()
    /**
     * Names of the apps left out. An app is in this list exactly when its isSelected flag is
     * false.
     */
    private var bypassPackages = ArrayList<String>()
    /**
     * A copy of bypassPackages taken when the apps are loaded. finish compares against it.
     */
    private var originalBypassPackages = ArrayList<String>()

    lateinit var limitationPop: BypassLimitationPop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bypass_activity)
        EventBus.getDefault().register(this)

        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(AppGlobals.getResources().getColor(R.color.gray_20))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.setNavigationIcon(R.drawable.ic_back)

        appLoader.setContext(this)
        loginPresenter.initClients(this)

        //read bypass pakcages from persistence storage
        val byPassPkg =
            PrefsUtils.getInstance(applicationContext).getString(PrefsUtils.BYPASS_PKG_KEY, "")
        // An empty string means nothing is left out, and saveBypassList writes one when the list
        // is empty.
        Logger.log("byPassPkg = $byPassPkg")
        if (byPassPkg.isNotEmpty()) {
            // Only the part before "#" is kept. For "a#pa;b#pb" this gives ["a", "b"].
            val entries = byPassPkg.split(";")
            entries.forEach { pkg ->
                bypassPackages.add(pkg.split("#")[0])
            }
            // A non-VIP user with more than three stored entries loses all of them, not just the
            // extra ones.
            if (bypassPackages.size > 3 && !VipManager.isVip()) {
                bypassPackages.clear()
            }
        }

        // The list is built in onAppsLoaded, not here.
        appLoader.loadApps(true, packageManager)

        // With change animations off, the many setItem calls do not cross-fade rows.
        val animator = applist.itemAnimator as SimpleItemAnimator
        animator.supportsChangeAnimations = false
    }

    override fun onResume() {
        super.onResume()
        // The header only exists after the first load, so a resume before that must skip it.
        if (::applistHeader.isInitialized)
            applistHeader.updatePremiumViews()
    }

    override fun onAppsLoaded(newApps: LinkedHashMap<String, AppInfo>?) {
        newApps?.let {
            apps = newApps
            it.forEach { (_, app) ->
                displayedApps.add(app)
            }
            // drop stored packages that are no longer installed
            bypassPackages.iterator().run {
                while (hasNext()) {
                    val pkg = next()
                    if (it[pkg] != null)
                        it[pkg]!!.isSelected = false
                    else
                        remove()
                }
            }
            // The snapshot is taken after the cleanup, so apps that were removed do not count as
            // changes in finish.
            originalBypassPackages.addAll(bypassPackages)
            progress_bar.visibility = View.GONE
            // The first load builds the adapter and header. Later loads only swap the items.
            if (!::adapter.isInitialized) {
                with(applist) {
                    layoutManager = this@BypassActivity.layoutManager
                    this@BypassActivity.adapter = BypassListAdapter(this@BypassActivity)
                    applistHeader = ApplistHeader(this@BypassActivity)
                    // The header switch is on only when no app is left out.
                    applistHeader.setSwitchChecked(bypassPackages.isEmpty())
                    applistHeader.setOnMenuClickListener(this@BypassActivity)
                    applistHeader.setOnClickListener(this@BypassActivity)
                    this@BypassActivity.adapter.setItems(displayedApps)
                    this@BypassActivity.adapter.setHeaderView(applistHeader)
                    this@BypassActivity.adapter.setClickListener(this@BypassActivity)
                    applist.adapter = this@BypassActivity.adapter
                }
            } else
                adapter.setItems(displayedApps)
        }
        // This runs even when newApps is null.
        val itemDecoration = RoundedItemDecoration(applist)
        itemDecoration.setRadius(ScreenUtils.dp2px(30F))
        applist.addItemDecoration(itemDecoration)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menu_all_apps -> {
                applistHeader.setTitle(R.string.prefs_bypass_allapps)
                displayedApps.clear()
                apps.forEach { (_, app) ->
                    displayedApps.add(app)
                }
                adapter.setItems(displayedApps)
            }
            // Despite the id, this filter keeps only apps whose isSystemApp is false.
            R.id.menu_system_apps -> {
                applistHeader.setTitle(R.string.prefs_bypass_installedapps)
                displayedApps.clear()
                apps.forEach { (_, app) ->
                    if (!app.isSystemApp)
                        displayedApps.add(app)
                }
                adapter.setItems(displayedApps)
            }
        }
        return true
    }

    override fun onClick(v: View?) {
        if (v == applistHeader) {
            // The switch is flipped first, and its new state then drives every displayed row: off
            // leaves all of them out, on brings all of them back.
            main_switch.isChecked = !main_switch.isChecked
            // Both the displayed entry and the map entry are updated, so the filters and saving
            // stay consistent.
            displayedApps.forEachIndexed { index, app ->
                app.isSelected = main_switch.isChecked
                apps[app.className]!!.isSelected = main_switch.isChecked
                adapter.setItem(app, index)
                if (!main_switch.isChecked)
                    bypassPackages.add(app.className)
                else
                    bypassPackages.remove(app.className)
            }
            saveBypassList()
        }
    }


    override fun onItemClick(position: Int, data: AppInfo) {
        // A selected app is one that is about to be left out. With three already stored, a non-VIP
        // tap that would make four shows the limit popup instead.
        if (!VipManager.isVip() && bypassPackages.size >= 3 && data.isSelected) {
            // Without a remote config the tap does nothing.
            val config = RemoteConfigHolder.config ?: return
            if (config.products.size > 0) {
                limitationPop = BypassLimitationPop(this@BypassActivity)
                limitationPop.setOnItemClickListener {
                    if (it.id == R.id.go_premium) {
                        // Payment needs a signed-in user. The product key is fixed, and the result
                        // comes back through onPaymentComplete.
                        loginPresenter.runWhenSignedIn {
                            PaymentPop(this@BypassActivity).run {
                                setOnItemClickListener(object : PaymentPop.OnItemClickListener {
                                    override fun onItemClick(v: View) {
                                        dismiss()
                                        loadingPop.showPopupWindow()
                                    }
                                })
                                setProduct(RemoteConfigHolder.config!!.products["premium_month_12"]!!)
                                showPopupWindow()
                            }
                        }
                    } else
                        startActivity(
                            Intent(
                                this@BypassActivity,
                                UpgradeActivity::class.java
                            )
                        )
                }
                limitationPop.showPopupWindow()
            }
        } else {
            // The tapped item is flipped, and every displayed row with the same packageName takes
            // the new state.
            data.isSelected = !data.isSelected
            displayedApps.forEachIndexed { index, app ->
                if (app.packageName.equals(data.packageName)) {
                    app.isSelected = data.isSelected
                    apps[app.className]!!.isSelected = data.isSelected
                    adapter.setItem(app, index)
                    if (!data.isSelected)
                        bypassPackages.add(app.className)
                    else
                        bypassPackages.remove(app.className)
                }
            }
            // The switch turns on again once the last left-out app is restored.
            applistHeader.setSwitchChecked(bypassPackages.isEmpty())
            saveBypassList()
        }
    }


    private fun saveBypassList() {
        var pkgs = ""
        // The entries are joined in list order. For ["a", "b"] the result is "a#pa;b#pb", and an
        // empty list writes "".
        if (bypassPackages.size > 0) {
            bypassPackages.forEachIndexed { index, entry ->
                if (index == 0)
                    pkgs =
                        entry + "#" + apps[entry]!!.packageName
                else
                    pkgs += ";" + entry + "#" + apps[entry]!!.packageName
            }
        }
        PrefsUtils.getInstance(applicationContext)
            .putString(PrefsUtils.BYPASS_PKG_KEY, pkgs)
    }

    override fun finish() {
        // When the sizes match, one Marker is posted for each current entry missing from the
        // snapshot. When the sizes differ, exactly one Marker is posted.
        if (bypassPackages.size == originalBypassPackages.size) {
            for (pkg in bypassPackages) {
                Logger.log("stop $pkg")
                if (!originalBypassPackages.contains(pkg)) {
                    EventBus.getDefault().post(Marker())
                }
            }
        } else
            EventBus.getDefault()
                .post(Marker())

        // Replaces the default exit animation with a slide out.
        overridePendingTransition(0, R.anim.move_out_from_top)
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaymentComplete(event: RouteOption) {
        // The loading popup is closed for every RouteOption, whatever the result.
        loadingPop.dismiss()
        // A successful payment closes the limit popup and opens the purchase screen. A failure
        // shows a toast only when via is "default".
        if (event.enabled) {
            limitationPop.dismiss()
            startActivity(Intent(this@BypassActivity, PurchaseCompleteActivity::class.java))
        } else if (event.via == "default")
            ToastHelper.makeToast(
                this,
                getString(R.string.loading_payment_error),
                Toast.LENGTH_LONG
            ).show()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result so the sign-in flow started by runWhenSignedIn can finish.
        loginPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResult(complete: Boolean, enable: Boolean) {
        // The screen closes only when the result is both complete and enabled.
        if (complete && enable)
            finish()
    }
}
