/*
 * Tests the screen that chooses which apps bypass the VPN. Apps are faked through the shadowed
 * package manager and LauncherApps. The list is driven through BypassActivity's rows, and choices
 * are read back from PrefsUtils. The excluded packages are captured by a proxy system VPN service
 * that OVService's tunnel builder talks to, while ShadowVpnBuilder lets VpnService.Builder run on
 * the host JVM. Stored entries take the form activity#package, joined by semicolons.
 */
package app.lorlavo.vpn.free.bypass

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.net.IVpnManager
import android.net.VpnService
import android.os.IInterface
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.text.SpannableString
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.BypassActivity
import app.lorlavo.vpn.free.adapter.BypassListAdapter
import app.lorlavo.vpn.free.pojo.AppInfo
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.event.Marker
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.widget.ApplistHeader
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import com.android.internal.net.VpnConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.lorlavo.comm.utils.TimeEvent
import com.valdetor.lib.openvpn.OVService
import core.lib.backend.BackendStandIn
import core.lib.ser.pojo.Version
import core.lib.subscription.RemoteConfigHolder
import core.lib.subscription.ServerConfigCache
import core.lib.utils.PrefsUtils
import java.lang.reflect.Proxy
import java.net.InetAddress
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowUserManager

/**
 * The host JVM lacks Android's InetAddress.parseNumericAddress, which VpnService.Builder.addAddress(String, int) uses;
 * an app that is not installed is refused as the builder's documentation says.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the real builder, so the shadow can call its other, unshadowed overload.
     */
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun verifyApp(packageName: String) {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the refusal; an installed package returns normally.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }
}

/** Settings -> apps using VPN: the app list, its limits and the tunnel that leaves bypassed apps out. */
class BypassTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveData() {
            backend.setProducts(products)
            backend.setVersion(Version(0, ""))
            backend.setRegions(listOf(BackendStandIn.Region(false, "us-ny", "New York", "US",
                listOf(BackendStandIn.Instance("127.0.0.1", 1194, "udp", 10)))), 3600000, 0)
        }
    }

    /**
     * Read on each use, because Robolectric creates a new application for each test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This is the same file the app's own code uses, because PrefsUtils names it after the
     * package.
     */
    private val prefs get() = PrefsUtils.getInstance(context)

    /** Installs a launchable app with one launcher activity "<pkg>.Main" in the given profile (only its launcher entry unless [installed]). */
    private fun addApp(label: CharSequence, pkg: String, flags: Int = 0, user: UserHandle = Process.myUserHandle(), installed: Boolean = true) {
        // One ApplicationInfo carries the label, package and flags and is shared by the package
        // entry and the launcher activity.
        val app = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        // installed = false keeps the package out of the package manager, so only LauncherApps
        // lists it, like an app removed in the meantime.
        if (installed) shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = app })
        val activity = ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.Main"; it.applicationInfo = app }
        // LauncherActivityInfo has no public constructor, so the hidden one is called by
        // reflection with an internal info holding the activity and its user.
        val info = LauncherActivityInfo::class.java
            .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
            .apply { isAccessible = true }
            .newInstance(context, LauncherActivityInfoInternal(activity, null, user))
        // Registered per user, so an app added with UserHandle.of(10) appears only under the work
        // profile.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
    }

    private fun BypassActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.applist)
        // Waits until loading has ended and at least one row is laid out; adapter position 0 is
        // the list header, so app rows start at 1.
        idleUntil { findViewById<View>(R.id.progress_bar).visibility == View.GONE && list.childCount > 0 }
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the !!
        // throws if the list is longer than the screen shows.
        return (1 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.name() = findViewById<TextView>(R.id.item_app_name).text.toString()
    private fun View.on() = findViewById<SwitchCompat>(R.id.item_switch).isChecked

    /** Registers a system service answering through [answer] (null answers void calls). */
    private inline fun <reified T : IInterface> addSystemService(name: String, crossinline answer: (String, Array<Any?>) -> Any?) {
        // Every interface method reaches answer by name; Java passes null args for methods without
        // arguments, which become an empty array here.
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args ?: arrayOf()) }
        // ShadowServiceManager then hands this proxy to code that looks the service up by that
        // name.
        ShadowServiceManager.addBinderService(name, T::class.java, proxy as T)
    }

    /** The packages OVService's tunnel builder leaves out, as the system's VPN service receives them. */
    private fun tunnelDisallowed(): List<String> {
        // Set by the proxy's establishVpn answer; if it is still null after the call, the !! below
        // fails the test.
        var config: VpnConfig? = null
        // getApplicationInfo answers from the shadowed package manager, so a missing package fails
        // there just as it would on a device; every other call returns null.
        addSystemService<IPackageManager>("package") { m, a ->
            if (m == "getApplicationInfo") context.packageManager.getApplicationInfo(a[0] as String, 0) else null
        }
        addSystemService<IVpnManager>(Context.VPN_MANAGEMENT_SERVICE) { m, a ->
            if (m == "establishVpn") config = a[0] as VpnConfig
            null
        }
        // create attaches the service and runs onCreate; the finally block destroys it even when
        // establishing throws.
        val service = Robolectric.buildService(OVService::class.java).create()
        try {
            service.get().setLocalCidr("10.8.0.2/24")
            service.get().establishTunnel()
        } finally {
            service.destroy()
        }
        // disallowedApplications holds the packages the builder was told to leave out.
        return config!!.disallowedApplications
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun appTurnedOffIsSavedAndLeftOutOfTheTunnel() {
        addApp("Chess", "org.chess")
        addApp("alpha notes", "com.alpha")
        // the third one in a work profile
        shadowOf(context.getSystemService(UserManager::class.java)).addProfile(0, 10, "work", ShadowUserManager.FLAG_MANAGED_PROFILE)
        // FLAG_SYSTEM marks Browser as a system app, which the default filter still lists.
        addApp("Browser", "net.browser", ApplicationInfo.FLAG_SYSTEM, UserHandle.of(10))

        // Waits for the start's config fetch so the main screen opens with a config.
        idleUntil { ServerConfigCache.cachedConfig != null }
        val main = launch(LorlavoMainActivityNew::class.java)
        // Page 2 is the settings page, which holds the entry point to this screen.
        main.findViewById<ViewPager>(R.id.contentViewPager).setCurrentItem(2, false)
        idle()
        main.findViewById<View>(R.id.appUseVpn_view).performClick()
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.bypass_new).visibility)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BypassActivity::class.java.name, intent.component!!.className)

        val rows = launch(BypassActivity::class.java, intent).rows()
        // Sorted by label without regard to case and across both profiles: the lowercase alpha
        // notes comes first, and the work-profile Browser is included.
        assertEquals(listOf("alpha notes", "Browser", "Chess"), rows.map { it.name() })
        // Every app starts included in the tunnel and shows an icon.
        assertTrue(rows.all { it.on() && it.findViewById<ImageView>(R.id.item_app_icon).drawable != null })

        // Row 1 is Browser; the click turns it off and saves it immediately.
        rows[1].performClick()
        idle()
        assertEquals(listOf(true, false, true), rows.map { it.on() })
        // Only the excluded app is stored, as its activity name and package.
        assertEquals("net.browser.Main#net.browser", prefs.getString(PrefsUtils.BYPASS_PKG_KEY, ""))
        // The tunnel built after the change excludes exactly that package.
        assertEquals(listOf("net.browser"), tunnelDisallowed())
        // an app uninstalled since it was bypassed does not keep the ones after it in the tunnel
        prefs.putString(PrefsUtils.BYPASS_PKG_KEY, "org.gone.Main#org.gone;net.browser.Main#net.browser")
        // org.gone is not installed, so ShadowVpnBuilder's verifyApp refuses it; the expected list
        // shows it dropped while net.browser, which follows it, is still excluded.
        assertEquals(listOf("net.browser"), tunnelDisallowed())
    }

    @Test
    fun appsGoneMeanwhileAreLeftOutAndStyledLabelsListed() {
        // A SpannableString label must be listed as its plain text.
        addApp(SpannableString("Chess"), "org.chess")
        // LauncherApps lists this app but it is not installed, so it must not appear.
        addApp("Gone", "org.gone", installed = false)
        addApp("Notes", "com.notes")
        assertEquals(listOf("Chess", "Notes"), launch(BypassActivity::class.java).rows().map { it.name() })
    }

    @Test
    fun rowUpdateWithoutHeaderNotifiesThatRow() {
        // Two plain items built directly, so the adapter is tested without the activity or its
        // header row.
        val apps = arrayListOf("a", "b").map { AppInfo("$it.Main", it, it, ColorDrawable(), false, true) }
        val adapter = BypassListAdapter(context).apply { setItems(ArrayList(apps)) }
        var changed = -1
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Records the start of the most recently changed range.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changed = positionStart }
        })
        // Without a header, item 1 sits at adapter position 1, so the change must be reported at 1
        // and not at a shifted position.
        adapter.setItem(apps[1], 1)
        assertEquals(1, changed)
    }

    @Test
    fun freeUserBypassesAtMostThreeApps() {
        // Labels are App, Bpp, Cpp and Dpp, in packages com.a to com.d.
        listOf("a", "b", "c", "d").forEach { addApp(it.uppercase() + "pp", "com.$it") }
        // Four stored exclusions, one more than the three that the next steps keep for a free
        // user.
        prefs.putString(PrefsUtils.BYPASS_PKG_KEY, "com.a.Main#com.a;com.b.Main#com.b;com.c.Main#com.c;com.d.Main#com.d")
        idleUntil { RemoteConfigHolder.config != null }
        val bypass = launch(BypassActivity::class.java)
        val rows = bypass.rows()
        // a stored list above the free limit is dropped
        assertTrue(rows.all { it.on() } && bypass.findViewById<SwitchCompat>(R.id.main_switch).isChecked)

        // Clicking all four rows: the first three are turned off and saved, and the fourth is
        // refused.
        rows.forEach { it.performClick(); idle() }
        val saved = "com.a.Main#com.a;com.b.Main#com.b;com.c.Main#com.c"
        assertEquals(saved, prefs.getString(PrefsUtils.BYPASS_PKG_KEY, ""))
        assertEquals(listOf(false, false, false, true), rows.map { it.on() })
        // The refused fourth click opens limitationPop instead of saving.
        assertTrue(bypass.limitationPop.isShowing)

        val pop = bypass.limitationPop.contentView
        pop.findViewById<View>(R.id.change_billing_period).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(bypass).nextStartedActivity.component!!.className)
        // Signs in before go_premium is clicked, so that step reaches the payment popup.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        pop.findViewById<View>(R.id.go_premium).performClick()
        idle()
        // The popup window most recently shown by the app, cast to PaymentPop.
        val payment = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as PaymentPop
        payment.contentView.findViewById<View>(R.id.card_pay).performClick()
        // The card option passes the 12-month product's plan id as sku_id; with the sample
        // products, that is plan_premium_month_12.
        assertEquals("plan_premium_month_12", shadowOf(bypass).nextStartedActivity.getStringExtra("sku_id"))
        // Leaving for payment leaves the three saved exclusions unchanged.
        assertEquals(saved, prefs.getString(PrefsUtils.BYPASS_PKG_KEY, ""))
    }

    @Test
    fun headerSwitchAndInstalledFilterApplyToShownApps() {
        addApp("Chess", "org.chess")
        // FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP both count as system apps, as the isSystemApp
        // check below shows.
        addApp("Browser", "net.browser", ApplicationInfo.FLAG_SYSTEM)
        addApp("Maps", "com.maps", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        addApp("Notes", "com.notes")
        val bypass = launch(BypassActivity::class.java)
        bypass.rows()
        val list = bypass.findViewById<RecyclerView>(R.id.applist)
        // Adapter position 0 is the ApplistHeader row; clicking it toggles main_switch.
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        val mainSwitch = bypass.findViewById<SwitchCompat>(R.id.main_switch)

        header.performClick()
        idle()
        // With the header switch off, every row is off and all four packages are saved.
        assertTrue(!mainSwitch.isChecked && bypass.rows().none { it.on() })
        assertEquals(4, prefs.getString(PrefsUtils.BYPASS_PKG_KEY, "").split(";").size)
        header.performClick()
        idle()
        assertTrue(mainSwitch.isChecked && bypass.rows().all { it.on() })
        // With the header switch on again, every app is back in the tunnel and the stored list is
        // empty.
        assertEquals("", prefs.getString(PrefsUtils.BYPASS_PKG_KEY, ""))

        header.findViewById<View>(R.id.filter_apps).performClick()
        // popupMenu is read from the header, so the filter can be chosen without drawing the menu.
        val menu = (header as ApplistHeader).popupMenu.menu
        assertEquals("Installed apps", menu.findItem(R.id.menu_system_apps).title.toString())
        // performIdentifierAction runs the item's handler the way a tap would.
        menu.performIdentifierAction(R.id.menu_system_apps, 0)
        idle()
        assertEquals("Installed apps", header.findViewById<TextView>(R.id.all_apps).text.toString())
        // The installed-apps filter hides both system-flagged apps from the rows.
        assertEquals(listOf("Chess", "Notes"), bypass.rows().map { it.name() })
        // apps still holds every app; the filter changes only what is shown.
        assertEquals(listOf("com.maps", "net.browser"), bypass.apps.values.filter { it.isSystemApp }.map { it.packageName }.sorted())
        header.performClick()
        idle()
        // Turning the header off now excludes only the shown apps, in their listed order.
        assertEquals("org.chess.Main#org.chess;com.notes.Main#com.notes", prefs.getString(PrefsUtils.BYPASS_PKG_KEY, ""))
    }

    @Test
    fun changeWhileConnectedAsksToReconnect() {
        addApp("Chess", "org.chess")
        idleUntil { ServerConfigCache.cachedConfig != null }
        launch(LorlavoMainActivityNew::class.java)
        val presenter = PresenterProvider.getMainPresenter()
        // A Marker event shows no dialog while the VPN is disconnected.
        EventBus.getDefault().post(Marker())
        idle()
        assertNull(presenter.dialog)

        // TimeEvent(7) is expected to put the presenter in the connected state.
        EventBus.getDefault().post(TimeEvent(7))
        idle()
        assertTrue(presenter.isConnected())
        val bypass = launch(BypassActivity::class.java)
        // Turns off the first app while the VPN is connected.
        bypass.rows()[0].performClick()
        // The first ImageButton among the toolbar's children, its navigation button, is clicked to
        // leave the screen.
        val toolbar = bypass.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertTrue(bypass.isFinishing)
        // Leaving with a change while connected finishes the screen and shows the presenter's
        // reconnect dialog.
        assertTrue(presenter.dialog!!.isShowing)
    }
}
