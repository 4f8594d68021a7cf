/*
 * Checks PurchaseHelper on top of IabHelper. checkAvailableBill reports owned SKUs through a
 * callback. launchPurchaseFlow starts the store screen for result, and the answer is handed back
 * through the static handleActivityResult. owned() turns the asynchronous callback into a return
 * value by idling until it fires, and onFailed fails the test at once. A purchase made through the
 * flow also turns VIP on, which the @After hook undoes.
 */
package app.lorlavo.vpn.free.purchase.google

import android.app.Activity
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.billing.VipManager
import com.hawk.android.googleplay.util.IabHelper
import com.hawk.android.googleplay.util.IabPurchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The older in-app billing helper: owned purchases and the purchase flow. */
class PurchaseHelperTest : AppTest() {

    @After
    fun resetVip() = VipManager.updateVipByPurchase(null)

    private fun owned(): List<String>? {
        var skus: List<String>? = null
        PurchaseHelper().checkAvailableBill(object : BillCheckCallback {
            override fun onSuccess(list: ArrayList<IabPurchase>) { skus = list.map { it.productId } }
            // Throwing fails the test at once instead of leaving idleUntil waiting for skus that
            // never arrive.
            override fun onFailed(msg: String) = throw AssertionError(msg)
        })
        idleUntil { skus != null }
        return skus
    }

    @Test
    fun checksOwnedPurchasesAndBuys() {
        // An empty list, not null: the check succeeded and found nothing owned.
        assertEquals(emptyList<String>(), owned())

        val iab = IabHelper.getInstance(RuntimeEnvironment.getApplication())
        // From here on the helper reports this SKU as owned, both in the check and in the flow
        // below.
        iab.setTestPurchase(Sku.PREMIUM_MONTH_6)
        assertEquals(listOf(Sku.PREMIUM_MONTH_6), owned())

        val activity = launch(Activity::class.java)
        var bought: IabPurchase? = null
        PurchaseHelper().launchPurchaseFlow(activity, Sku.PREMIUM_MONTH_6, "subs", 7,
            IabHelper.OnIabPurchaseFinishedListener { result, info -> if (result.isSuccess) bought = info })
        // The request code given to the flow is the one the store screen was started with, and the
        // same code goes to handleActivityResult.
        assertEquals(7, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertTrue(PurchaseHelper.handleActivityResult(7, Activity.RESULT_OK, null))
        assertEquals(Sku.PREMIUM_MONTH_6, bought!!.productId)
        assertTrue(VipManager.isVip())
    }
}
