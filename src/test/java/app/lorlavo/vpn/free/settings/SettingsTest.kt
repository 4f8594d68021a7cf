/*
 * Tests the settings page of the main screen and the sign-in, VIP and restore flows behind it.
 * openSettings launches the main screen and picks the settings fragment by the view pager's tag
 * for page 2. row, click, label, toast and popup read its views, the latest toast and the latest
 * popup. Sign-in clicks a provider in the sign-in popup, runs the looper past its animation, and
 * answers the provider's started-for-result activity with a prepared result intent. VipEvents is
 * registered on the EventBus before each test and unregistered after, and it records every
 * StateHolder state, so tests can check the exact order of VIP changes.
 */
package app.lorlavo.vpn.free.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.BypassActivity
import app.lorlavo.vpn.free.activities.GuideActivity
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.PurchaseCompleteActivity
import app.lorlavo.vpn.free.activities.SplashActivity
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.activities.WebActivity
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.StateHolder
import app.lorlavo.vpn.free.screens.SettingsFragment
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import app.lorlavo.vpn.free.widget.popupwindow.SignInPop
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider
import com.lorlavo.comm.utils.AppConstants
import core.lib.backend.BackendStandIn
import core.lib.subscription.RemoteConfigHolder
import core.lib.ser.pojo.Version
import core.lib.ser.pojo.stripe.Subscription
import core.lib.utils.PrefsUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.time.Duration

/** The settings page: its rows, sign-in and sign-out, restore purchase and the VIP state. */
class SettingsTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            // Served once before the class; the main screen and splash fetch these at start.
            backend.setProducts(products)
            backend.setVersion(Version(0, ""))
            backend.setRegions(listOf(BackendStandIn.Region(false, "us-ny", "New York", "US",
                listOf(BackendStandIn.Instance("127.0.0.1", 1194, "udp", 10)))), 3600000, 0)
        }
    }

    /** Records the VIP events posted on the EventBus. */
    class VipEvents {
        /**
         * Arrival order is kept, so a test can assert sequences such as true then false.
         */
        val states = ArrayList<Boolean>()
        @Subscribe
        fun onEvent(event: StateHolder) { states.add(event.state) }
    }

    private val events = VipEvents()
    private lateinit var main: LorlavoMainActivityNew
    private lateinit var settings: SettingsFragment

    @Before
    fun setUp() {
        // VIP is reset before the recorder registers, so no event from the reset can appear in
        // states.
        VipManager.setVip(false)
        EventBus.getDefault().register(events)
    }

    @After
    fun tearDown() {
        // Unregistering first keeps the reset below out of the recorded states.
        EventBus.getDefault().unregister(events)
        VipManager.setVip(false)
    }

    private fun openSettings() {
        main = launch(LorlavoMainActivityNew::class.java)
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 2 picks the settings page.
        settings = main.supportFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.contentViewPager + ":2") as SettingsFragment
        shadowOf(main).clearNextStartedActivities() // the guide, when the remote config came first
    }

    private fun row(id: Int): View = settings.view!!.findViewById(id)
    private fun click(id: Int) { row(id).performClick(); idle() }
    private fun label() = (row(R.id.sigin_text) as TextView).text.toString()
    private fun str(id: Int) = main.getString(id)
    /**
     * The text of the latest toast's custom view, or null when no toast was shown since the last
     * reset.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
    /**
     * The cast throws if the latest popup is not a BasePopupWindow, and the app's popups are
     * expected to be.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as BasePopupWindow
    /**
     * Moves the main looper's clock by ms, running everything due in that time.
     */
    private fun idleMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The Firebase uid the sign-in stand-in gives to this provider token. */
    private fun uid(provider: String, token: String) = MessageDigest.getInstance("SHA-256")
        .digest("$provider\n$token".toByteArray()).joinToString("") { "%02x".format(it) }.substring(0, 28)

    /**
     * Built for whichever uid a test signs in, so the backend finds it under that user.
     */
    private fun subscription(uid: String) = Subscription(1, uid, 999, "tok", "USD", "stripe", "plan_1", 2, "sub_1")

    /** Picks a provider in the sign-in popup and answers its sign-in screen with this result. */
    private fun answerSignIn(providerButton: Int, result: Intent, host: Activity = main) {
        popup().findViewById<View>(providerButton).performClick()
        idleMs(400) // the popup's dismiss animation, then the loading popup and the provider's screen
        // The provider screen was started for result from the host, so its request is answered
        // with RESULT_OK and the prepared data.
        val request = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    private fun signInWithGoogle(token: String) {
        click(R.id.sigin_view)
        // The second argument is the token that uid("google.com", token) is later computed from.
        answerSignIn(R.id.google_login, GoogleSignIn.resultIntent("id-$token", token))
    }

    @Test
    fun rowsOpenWhatTheyName() {
        openSettings()
        // The version row shows the name and code with a leading space.
        assertEquals(" Version 1.0 (1)", (row(R.id.setting_version) as TextView).text)
        // nextStartedActivity removes what it returns, so each click's intent is read once.
        fun opened(id: Int): Intent { click(id); return shadowOf(main).nextStartedActivity }
        assertEquals(BypassActivity::class.java.name, opened(R.id.appUseVpn_view).component!!.className)
        // Opening the bypass screen hides its new-feature marker; the persisted flag is checked at
        // the end.
        assertEquals(View.INVISIBLE, row(R.id.bypass_new).visibility)
        // The notification settings intent names this app's package in its extra.
        assertEquals(main.packageName, opened(R.id.notifications_view).getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertEquals("market://details?id=app.lorlavo.vpn.free", opened(R.id.rate_us_view).dataString)
        assertEquals("helpdesk.example", opened(R.id.technical_view).data!!.host)
        assertEquals("www.facebook.com", opened(R.id.follow_us_on_facebook).data!!.host)
        assertEquals(UpgradeActivity::class.java.name, opened(R.id.upgrade_to_premium).component!!.className)
        for ((id, title) in listOf(R.id.terms_view to R.string.all_label_terms, R.id.privacy_view to R.string.all_label_privacy)) {
            val intent = opened(id)
            val web = launch(WebActivity::class.java, intent)
            assertEquals(str(title), web.findViewById<Toolbar>(R.id.toolbar).title)
            // Terms and privacy open WebActivity with a url extra, and launching it with that
            // intent loads exactly that url under the matching toolbar title.
            assertEquals(intent.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.al_webview)).lastLoadedUrl)
        }
        // without a url the page stays blank
        val blank = launch(WebActivity::class.java, Intent(main, WebActivity::class.java).putExtra("from", str(R.string.all_label_terms)))
        assertNull(shadowOf(blank.findViewById<WebView>(R.id.al_webview)).lastLoadedUrl)
        // The bypass click earlier stored this flag in preferences.
        assertTrue(PrefsUtils.getInstance(main).getBoolean(PrefsUtils.BYPASS_NEW_SHOW, false))
    }

    @Test
    fun googleSignInWithoutSubscriptionLeavesVipOff() {
        openSettings()
        // Before sign-in the row offers to log in.
        assertEquals(str(R.string.prefs_item_login), label())
        signInWithGoogle("free-token")
        idleUntil { label() == str(R.string.prefs_item_logout) }
        // The signed-in uid is the one derived from the Google token.
        assertEquals(uid("google.com", "free-token"), FirebaseAuth.getInstance().uid)
        assertEquals(str(R.string.login_toast_success_free), toast())
        assertFalse(VipManager.isVip())
        // Exactly one event, false: a sign-in without a subscription still posts the VIP state.
        assertEquals(listOf(false), events.states)
        assertFalse(popup().isShowing) // the loading popup is gone
    }

    @Test
    fun googleSignInWithSubscriptionSetsVip() {
        // The subscription is stored under the uid this sign-in will produce, before the user
        // exists.
        backend.setSubscription(uid("google.com", "paid-token"), subscription(uid("google.com", "paid-token")))
        openSettings()
        // Still a free user, so the upgrade row shows.
        assertEquals(View.VISIBLE, row(R.id.upgrade_to_premium).visibility)
        signInWithGoogle("paid-token")
        idleUntil { events.states.isNotEmpty() }
        assertEquals(listOf(true), events.states)
        assertTrue(VipManager.isVip())
        assertEquals(str(R.string.login_toast_success_prime), toast())
        assertEquals(str(R.string.prefs_item_logout), label())
        // MainPresenter heard the event: the premium rows are hidden.
        assertEquals(View.GONE, row(R.id.upgrade_to_premium).visibility)
        assertEquals(View.GONE, row(R.id.restore_purchase).visibility)
    }

    @Test
    fun signInAskedByTheGuideRunsTheWaitingPurchase() {
        // The guide's prices need the remote config, so the test waits for the app start's fetch.
        idleUntil { RemoteConfigHolder.config != null }
        val guide = launch(GuideActivity::class.java)
        guide.findViewById<View>(R.id.pay_btn).performClick()
        idle()
        // No user, so the pay button asks for a sign-in first.
        assertTrue(popup() is SignInPop)
        // The guide started the provider screen, so the answer goes to the guide activity.
        answerSignIn(R.id.facebook_login, LoginManager.resultIntent("guide-token"), guide)
        // After sign-in the waiting purchase continues and the payment popup replaces the sign-in
        // one.
        idleUntil { popup() is PaymentPop }
        assertEquals(uid("facebook.com", "guide-token"), FirebaseAuth.getInstance().uid)
        // No subscription exists for this uid, so VIP stays off.
        assertFalse(VipManager.isVip())
    }

    @Test
    fun logOutConfirmsAndSignsOut() {
        backend.setSubscription(uid("facebook.com", "fb-token"), subscription(uid("facebook.com", "fb-token")))
        openSettings()
        click(R.id.sigin_view)
        answerSignIn(R.id.facebook_login, LoginManager.resultIntent("fb-token"))
        // The backend holds a subscription for this uid, so VIP turns on once the sign-in
        // completes.
        idleUntil { VipManager.isVip() }
        assertEquals(uid("facebook.com", "fb-token"), FirebaseAuth.getInstance().uid)

        // With a user signed in, the same row asks to log out instead of opening the sign-in
        // popup.
        click(R.id.sigin_view)
        val confirm = popup()
        assertEquals(str(R.string.dialog_logout_desc), confirm.findViewById<TextView>(R.id.descView).text)
        confirm.findViewById<View>(R.id.confirmBtn).performClick()
        // 300 ms covers the confirm popup's dismissal.
        idleMs(300)
        assertFalse(confirm.isShowing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(VipManager.isVip())
        assertEquals(str(R.string.prefs_item_login), label())
        // The last recorded state is false after the sign-out.
        assertEquals(false, events.states.last())
        // VIP is off again, so the upgrade row is back.
        assertEquals(View.VISIBLE, row(R.id.upgrade_to_premium).visibility)
    }

    @Test
    fun restorePurchase() {
        // Signed in before the screen opens, so the row already reads log out.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("restore-token", null))
        openSettings()
        assertEquals(str(R.string.prefs_item_logout), label())
        click(R.id.restore_purchase)
        // The same object, not just any popup: restore shows the main screen's own loading popup.
        assertSame(main.loadingPop, popup())
        idleUntil { toast() == str(R.string.iap_toast_restore_error) }
        idle()
        assertFalse(main.loadingPop.isShowing)
        // A failed restore starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)

        backend.setSubscription(uid("google.com", "restore-token"), subscription(uid("google.com", "restore-token")))
        click(R.id.restore_purchase)
        // With a subscription stored, restore opens the purchase-complete screen.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(PurchaseCompleteActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(VipManager.isVip())
        // A single event: the failed restore earlier posted none.
        assertEquals(listOf(true), events.states)
    }

    @Test
    fun failedSignInsShowTheErrorAndLeaveNoUser() {
        openSettings()
        // The Google screen reports a cancel.
        click(R.id.sigin_view)
        answerSignIn(R.id.google_login, GoogleSignIn.errorIntent(12501))
        idle()
        assertEquals(str(R.string.login_toast_error), toast())
        // The error leaves no popup showing.
        assertFalse(popup().isShowing)

        // Firebase refuses the Facebook credential.
        FirebaseAuth.getInstance().failNextSignIn(
            FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", "Account exists"))
        // Without a reset toast() would still return the error from the Google cancel, and the
        // wait below would end at once.
        ShadowToast.reset()
        click(R.id.sigin_view)
        answerSignIn(R.id.facebook_login, LoginManager.resultIntent("fb-token"))
        idleUntil { toast() == str(R.string.login_toast_error) }
        // The exception's message is also shown as a toast.
        assertTrue(ShadowToast.showedCustomToast("Account exists", R.id.toast_text))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(str(R.string.prefs_item_login), label())

        // The backend cannot be reached: the Firebase session is ended again.
        System.setProperty(AppConstants.BACKEND_URL_PROPERTY, "http://127.0.0.1:1")
        // Port 1 on localhost refuses connections, so the backend call that follows the Firebase
        // sign-in fails.
        try {
            ShadowToast.reset()
            signInWithGoogle("offline-token")
            idleUntil { toast() == str(R.string.login_toast_error) }
        } finally {
            // The finally restores the backend URL even if the wait fails, so later tests reach
            // the backend again.
            System.setProperty(AppConstants.BACKEND_URL_PROPERTY, backend.url)
        }
        // The Firebase sign-in had succeeded, and the backend failure signs the user out again.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(str(R.string.prefs_item_login), label())
        assertFalse(VipManager.isVip())
    }

    @Test
    fun startChecksTheSubscriptionOfTheSignedInUser() {
        val auth = FirebaseAuth.getInstance()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("start-token", null))
        val uid = uid("google.com", "start-token")
        ConfigClient.setPrivacyPolicyNew(true)
        backend.setSubscription(uid, subscription(uid))
        launch(SplashActivity::class.java)
        // Moves the clock a second so the splash's timed steps run.
        idleMs(1000)
        idleUntil { VipManager.isVip() }
        assertEquals(listOf(true), events.states)

        // The subscription has ended since: the next start turns VIP off.
        backend.setSubscription(uid, null)
        // A second splash start checks again and finds no subscription.
        launch(SplashActivity::class.java)
        idleMs(1000)
        idleUntil { !VipManager.isVip() }
        // Both events, in the order the two starts posted them.
        assertEquals(listOf(true, false), events.states)
    }

    @Test
    fun vipFollowsThePerUserFlag() {
        val auth = FirebaseAuth.getInstance()
        assertFalse(VipManager.isVip())
        auth.signInWithCredential(GoogleAuthProvider.getCredential("a", null))
        // The flag is set while a is the user.
        VipManager.setVip(true)
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("b", null))
        // Clearing b's flag leaves a's untouched.
        VipManager.setVip(false)
        assertFalse(VipManager.isVip())
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("a", null))
        // a's flag is read again when a signs back in.
        assertTrue(VipManager.isVip())
        auth.signOut()
        // With no user signed in, VIP is off.
        assertFalse(VipManager.isVip())
    }
}
