/*
 * Checks which interstitials a start shows for free and VIP users. Before each test, the terms are
 * marked accepted so the splash moves straight on, and the static shown list is emptied. start
 * runs a splash and the main screen it opens, then destroys both, so one test can start twice. The
 * After hook undoes no-fill, VIP and sign-in for the next test.
 */
package app.lorlavo.vpn.free.ads

import android.os.Looper
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.SplashActivity
import app.lorlavo.vpn.free.adlibs.admob.AdUnitIds
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Interstitials for free users: the splash loads the primary one and the main screen shows it. */
class AdsTest : AppTest() {

    @Before
    fun termsAccepted() {
        ConfigClient.setPrivacyPolicyNew(true)
        // shown is static and outlives each test, so it is emptied here.
        InterstitialAd.shown.clear()
    }

    @After
    fun reset() {
        InterstitialAd.noFill = false
        VipManager.setVip(false)
        FirebaseAuth.getInstance().signOut()
    }

    /** Splash, then the main screen it opens; both are closed after. */
    private fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The main screen is built from the intent that the splash recorded within this second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val main = Robolectric.buildActivity(LorlavoMainActivityNew::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        idle()
        main.pause().stop().destroy()
        splash.pause().stop().destroy()
    }

    @Test
    fun freeUserStartShowsPrimaryInterstitialOnceLoaded() {
        start()
        assertEquals(listOf(AdUnitIds.primaryAdUnitId), InterstitialAd.shown)

        // An ad that failed to load is not shown.
        InterstitialAd.shown.clear()
        // With noFill set, the load fails, so the second start expects nothing to be shown.
        InterstitialAd.noFill = true
        start()
        assertEquals(emptyList<String>(), InterstitialAd.shown)
    }

    @Test
    fun vipStartShowsNoAd() {
        // The user is both signed in and VIP; the After hook clears both.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("vip-ads", null))
        VipManager.setVip(true)
        start()
        assertEquals(emptyList<String>(), InterstitialAd.shown)
    }
}
