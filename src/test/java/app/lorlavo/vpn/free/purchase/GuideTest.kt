/*
 * Drives the main screen under Robolectric to see when it starts the guide screen, then checks the
 * guide's price texts and its pay button. Products and version 0 are served once for the class.
 * The @After hook turns VIP off and signs out, so each test starts with a free, anonymous user.
 * guideOpened builds, idles and tears down a fresh main activity on every call, so each call is a
 * new start. Order matters in the test: the first start after the guide time is reset opens the
 * guide, and an immediate second start does not, because the 24-hour window has begun.
 */
package app.lorlavo.vpn.free.purchase

import android.view.View
import android.widget.TextView
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.GuideActivity
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import core.lib.ser.pojo.Version
import core.lib.subscription.RemoteConfigHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The guide at the main screen's start: once per 24 hours, for a free user, when products exist. */
class GuideTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveProducts() {
            // Served before any test so the app start's remote config finds products; without
            // products no guide is shown.
            backend.setProducts(products)
            backend.setVersion(Version(0, ""))
        }
    }

    @After
    fun resetUser() {
        VipManager.setVip(false)
        FirebaseAuth.getInstance().signOut()
    }

    /** Starts and closes the main screen; true when it opened the guide. */
    private fun guideOpened(): Boolean {
        val main = Robolectric.buildActivity(LorlavoMainActivityNew::class.java).setup()
        idle()
        // nextStartedActivity removes the intent it returns, so a later call sees only what its
        // own start launched.
        val next = shadowOf(main.get()).nextStartedActivity
        // The activity is torn down before returning, so the next call starts a new main screen
        // instead of resuming this one.
        main.pause().stop().destroy()
        return next?.component?.className == GuideActivity::class.java.name
    }

    @Test
    fun guideOncePerDayForFreeUser() {
        idleUntil { RemoteConfigHolder.config != null }
        // Zero puts the last guide time far in the past, which opens the 24-hour gate.
        ConfigClient.setStartGuideTime(0)
        assertEquals(true, guideOpened())
        assertEquals(false, guideOpened())

        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("t9-guide", null))
        ConfigClient.setStartGuideTime(0)
        VipManager.setVip(true)
        // Even with the gate open again, a signed-in VIP user gets no guide.
        assertEquals(false, guideOpened())
        VipManager.setVip(false)

        val guide = launch(GuideActivity::class.java)
        assertEquals("USD 5.0", guide.findViewById<TextView>(R.id.product_price).text.toString())
        // 51% is ceil(5.00 / 9.99 * 100) = ceil(50.05), the same figure the upgrade screen shows
        // for the first product.
        assertEquals("USD 5.0 for 12 months, pay only 51%", guide.findViewById<TextView>(R.id.price_dis).text.toString())
        guide.findViewById<View>(R.id.pay_btn).performClick()
        idle()
        // The user from the sign-in above is still signed in, so the pay button shows the payment
        // popup rather than the sign-in one.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.let { it is PaymentPop && it.isShowing })
    }
}
