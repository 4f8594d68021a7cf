/*
 * Exercises the purchase screens against the backend from AppTest: upgrade prices and the sign-in
 * gate, the Google Play flow and its attach retries, card entry with validation and backend
 * answers, and the purchase-complete screen's date and cancel. The @After hook returns every test
 * to a signed-out, non-VIP user with the retry policy reset and card subscriptions refused. signIn
 * returns the new uid. toasted checks every toast shown so far for a text. opened looks without
 * consuming whether PurchaseCompleteActivity was started. closed moves the main looper's clock
 * until the card screen finishes.
 */
package app.lorlavo.vpn.free.purchase

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.CreditCardPaymentActivity
import app.lorlavo.vpn.free.activities.PurchaseCompleteActivity
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.widget.popupwindow.SignInPop
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.lorlavo.comm.utils.RetryPolicy
import core.lib.ser.pojo.stripe.Subscription
import core.lib.ser.pojo.Version
import core.lib.subscription.RemoteConfigHolder
import core.lib.utils.PrefsUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar

/** The upgrade screen, Google Play and card payment, and the purchase-complete screen. */
class PaymentTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveProducts() {
            backend.setProducts(products)
            backend.setVersion(Version(0, ""))
        }
    }

    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetPayment() {
        VipManager.setVip(false)
        FirebaseAuth.getInstance().signOut()
        RetryPolicy.reset()
        // Card subscriptions are refused by default, which makes the backend decline; cardPayment
        // accepts them only for its later steps.
        backend.allowCardSubscriptions(false)
    }

    private fun signIn(): String {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("t9-user", null))
        // The uid is read right after the call; the !! throws if the sign-in has not taken effect
        // by then.
        return FirebaseAuth.getInstance().uid!!
    }

    /**
     * Matches any custom toast shown since the last reset whose R.id.toast_text view holds this
     * text, not only the latest one.
     */
    private fun toasted(text: String) = ShadowToast.showedCustomToast(text, R.id.toast_text)

    private fun text(view: View?) = (view as TextView).text.toString()

    /**
     * Peeking leaves the intent queued, so idleUntil can poll this repeatedly and later checks
     * still see the same start.
     */
    private fun opened(activity: Activity) =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == PurchaseCompleteActivity::class.java.name

    @Test
    fun upgradeShowsPlansAndPaysWithGooglePlay() {
        idleUntil { RemoteConfigHolder.config != null }
        // The wait above lets the app start's own fetch finish first, so it cannot refill the
        // holder after it is cleared here.
        RemoteConfigHolder.config = null   // the screen fetches the products itself
        val upgrade = launch(UpgradeActivity::class.java)
        idleUntil { text(upgrade.findViewById(R.id.sku1_price)).isNotEmpty() }
        assertEquals("USD 5.00/month", text(upgrade.findViewById(R.id.sku1_price)))
        assertEquals("USD 9.99/month", text(upgrade.findViewById(R.id.sku3_price)))
        // ceil(5.00 / 9.99 * 100) and ceil(7.00 / 9.99 * 100)
        assertEquals("USD 60.00 for 12 months, pay only 51%", text(upgrade.findViewById(R.id.sku1_price_des)))
        // 60.00 is 5.00 a month times 12 and 42.00 is 7.00 times 6; 50.05 and 70.07 round up to 51
        // and 71.
        assertEquals("USD 42.00 for 6 months, pay only 71%", text(upgrade.findViewById(R.id.sku2_price_des)))

        // Without a user the tap asks for one; signed in, it offers the payment methods.
        upgrade.findViewById<View>(R.id.sku1).performClick()
        idle()
        // No user yet, so the tap shows the sign-in popup instead of the payment methods.
        assertTrue(shadowOf(app).latestPopupWindow.let { it is SignInPop && it.isShowing })
        val uid = signIn()
        upgrade.findViewById<View>(R.id.sku1).performClick()
        idle()
        assertTrue(upgrade.paymentMethodPop.isShowing)

        // The store sells nothing: the flow ends in RouteOption(false) and the error toast.
        upgrade.paymentMethodPop.findViewById<View>(R.id.google_pay).performClick()
        idleUntil { toasted("Payment failed") }
        // Nothing was bought, so the purchase-complete screen must not have been started.
        assertFalse(opened(upgrade))

        // The store gets a purchase for this sku, and the backend is told to accept its token for
        // the same sku, so the attach after the store purchase can succeed.
        val purchase = BillingClient.setTestPurchase("play_premium_month_12")
        backend.allowPlayPurchase(purchase.purchaseToken, "play_premium_month_12")
        upgrade.findViewById<View>(R.id.sku1).performClick()
        idle()
        upgrade.paymentMethodPop.findViewById<View>(R.id.google_pay).performClick()
        idleUntil { opened(upgrade) }
        // The backend now holds a subscription under the signed-in uid that carries the store's
        // order id.
        val sub = backend.getSubscription(uid)!!
        assertEquals(purchase.orderId, sub.order_id)
        assertTrue(VipManager.isVip())
        // The backend's expiry is copied into preferences, where the purchase-complete screen
        // reads it.
        assertEquals(sub.expiry_time, PrefsUtils.getInstance(app).getLong(PrefsUtils.EXPIRY_TIME, 0))
        val done = launch(PurchaseCompleteActivity::class.java)
        // A 12-month plan bought now ends next year, so the shown date ends with the following
        // year.
        assertTrue(text(done.findViewById(R.id.expiry_time)).endsWith(", " + (Calendar.getInstance().get(Calendar.YEAR) + 1)))
    }

    @Test
    fun playAttachFailures() {
        val upgrade = launch(UpgradeActivity::class.java)
        // attachPlaySubscription is called directly, skipping the store, so only the backend
        // attach and its error handling run.
        val pop = upgrade.paymentMethodPop
        signIn()
        // NOT_FOUND (a purchase the backend does not know) is not retried.
        pop.attachPlaySubscription("play_premium_month_12", "unknown-token", "GPA.1")
        idleUntil { toasted("This payment method is not supported") }
        // The not-found case must not also fall into the generic failure path.
        assertFalse(toasted("Payment failed"))

        // Other failures are retried after 2 s and 4 s, then given up with RouteOption(false).
        FirebaseAuth.getInstance().signOut()
        // Signing out makes the attach fail for a reason other than NOT_FOUND, so the retry path
        // runs.
        val start = System.currentTimeMillis()
        pop.attachPlaySubscription("play_premium_month_12", "unknown-token", "GPA.1")
        idleUntil(15000) { toasted("Payment failed") }
        // Waits of 2 s and 4 s put the final failure at least 6000 ms after the start; the 15000
        // limit passed to idleUntil leaves room beyond that.
        assertTrue(System.currentTimeMillis() - start >= 6000)
    }

    private fun payByCard(number: String, month: String, cvc: String): CreditCardPaymentActivity {
        val card = launch(CreditCardPaymentActivity::class.java,
            CreditCardPaymentActivity.newIntent(app, "plan_premium_month_12"))
        card.findViewById<EditText>(R.id.card_number).setText(number)
        card.findViewById<EditText>(R.id.card_mm).setText(month)
        // The year is the last two digits of next year, so only the number, month and cvc decide
        // whether the card is valid.
        card.findViewById<EditText>(R.id.card_yy).setText(((Calendar.getInstance().get(Calendar.YEAR) + 1) % 100).toString())
        card.findViewById<EditText>(R.id.cvc).setText(cvc)
        card.findViewById<View>(R.id.complete_payment).performClick()
        // Returns right after the tap; the caller decides how far to run the looper.
        return card
    }

    /** Runs the card answer and the screen's one-second close. */
    private fun closed(card: CreditCardPaymentActivity) {
        // Each poll moves the clock 100 ms, so the one-second close runs after about ten polls;
        // without moving the clock isFinishing would never turn true.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); card.isFinishing }
    }

    @Test
    fun cardPayment() {
        val uid = signIn()
        val upgrade = launch(UpgradeActivity::class.java)
        // The 15-digit number is still grouped in fours in the field, while month 13 and the
        // two-digit cvc raise the date and cvc errors.
        var card = payByCard("378282246310005", "13", "12")
        assertEquals("3782 8224 6310 005", text(card.findViewById(R.id.card_number)))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.error_layout).visibility)
        assertEquals(card.getString(R.string.cardinfo_label_error_number), text(card.findViewById(R.id.card_error_text)))
        assertEquals(card.getString(R.string.cardinfo_label_error_date), text(card.findViewById(R.id.card_data_error_text)))
        assertEquals(card.getString(R.string.cardinfo_label_error_cvc), text(card.findViewById(R.id.card_cvc_error_text)))
        // With invalid input no request is sent, so the loading popup never shows.
        assertFalse(card.loadingPop.isShowing)

        // A valid card, declined by the backend.
        card = payByCard("4242424242424242", "12", "123")
        assertEquals("4242 4242 4242 4242", text(card.findViewById(R.id.card_number)))
        closed(card)
        assertTrue(toasted("Payment failed"))
        // A declined card neither opens the complete screen nor turns VIP on.
        assertFalse(opened(upgrade) || VipManager.isVip())

        backend.allowCardSubscriptions(true)
        // Same card, now accepted because card subscriptions are allowed.
        closed(payByCard("4242424242424242", "12", "123"))
        assertTrue(opened(upgrade))
        assertEquals("plan_premium_month_12", backend.getSubscription(uid)!!.sku)
        assertEquals(backend.getSubscription(uid)!!.expiry_time, PrefsUtils.getInstance(app).getLong(PrefsUtils.EXPIRY_TIME, 0))

        // A second subscription: ALREADY_EXISTS counts as success.
        VipManager.setVip(false)
        // VIP was cleared above, so the check below passes only if this second payment sets it
        // again.
        val again = launch(UpgradeActivity::class.java)
        closed(payByCard("4242424242424242", "12", "123"))
        assertTrue(opened(again) && VipManager.isVip())
    }

    @Test
    fun purchaseCompleteShowsDateAndCancels() {
        val uid = signIn()
        // A stripe subscription under this uid gives the cancel call something to delete.
        backend.setSubscription(uid, Subscription(0, uid, 999, "tok", "USD", "stripe", "plan_premium_month_1", 0, "sub_1"))
        // toEpochSecond gives seconds, the unit the expiry is kept in preferences.
        val expiry = LocalDate.of(2030, 3, 15).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        PrefsUtils.getInstance(app).put(PrefsUtils.EXPIRY_TIME, expiry)
        val done = launch(PurchaseCompleteActivity::class.java)
        assertEquals("Next billing date: Mar 15, 2030", text(done.findViewById(R.id.expiry_time)))

        done.findViewById<View>(R.id.cancel_subscription).performClick()
        idle()
        // The first click only opens the confirmation popup; the cancellation runs from its cancel
        // button.
        done.pop.findViewById<View>(R.id.cancel).performClick()
        idleUntil { toasted("Subscription cancelled") }
        assertNull(backend.getSubscription(uid))
        // The popup closes after a delay, so the clock is moved a second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(done.pop.isShowing)
    }
}
