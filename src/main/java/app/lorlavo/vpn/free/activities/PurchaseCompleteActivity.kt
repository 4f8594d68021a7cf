/*
 * Shows the screen for an active subscription, with the next billing date and a way to cancel.
 * Tapping cancel opens a CancelSubscriptionPop, and picking its item runs cancelSubscription. That
 * method shows loadingPop, asks StripeSubscriptionService to cancel, and then picks a toast from
 * the result. The popup reference is shared between the click handler and the success callback,
 * which is why that callback checks whether it was ever created.
 */
package app.lorlavo.vpn.free.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.CancelSubscriptionPop
import core.lib.subscription.StripeSubscriptionService
import core.lib.utils.PrefsUtils
import java.text.SimpleDateFormat
import java.util.Date

class PurchaseCompleteActivity : CompatStatusBarActivity() {

    /**
     * Set only when the cancel button is tapped, and each tap replaces the previous popup, so it
     * stays uninitialized until the first tap.
     */
    lateinit var pop: CancelSubscriptionPop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchased_activity)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.changeTheme).setOnClickListener {
            ToastHelper.makeToast(this, getString(R.string.purchased_egg_toast), Toast.LENGTH_LONG).show()
        }
        findViewById<TextView>(R.id.cancel_subscription).setOnClickListener {
            pop = CancelSubscriptionPop(this)
            pop.setOnItemClickListener {
                cancelSubscription()
            }
            pop.showPopupWindow()
        }
        // EXPIRY_TIME is read as seconds, with 0 used when the key is missing.
        val nextBillingTime = PrefsUtils.getInstance(this).getLong(PrefsUtils.EXPIRY_TIME, 0L)
        // Date expects milliseconds, so the seconds are multiplied by 1000; for example, 1,000
        // seconds become 1,000,000 ms.
        val date = Date(nextBillingTime * 1000)
        val simpleDateFormat = SimpleDateFormat("MMM d, yyyy")
        val format = simpleDateFormat.format(date)
        // The string resource is a format template whose placeholder receives the formatted date.
        findViewById<TextView>(R.id.expiry_time).text = getString(R.string.purchased_info_nextbilling).format(format)
    }

    /**
     * loadingPop must be dismissed in both callbacks, or it stays on screen after the request
     * ends.
     */
    private fun cancelSubscription() {
        loadingPop.showPopupWindow()
        StripeSubscriptionService.cancelSubscription(object :
            StripeSubscriptionService.ResultListener<String?> {
            override fun onSuccess(msg: String?) {
                loadingPop.dismiss()
                // A null or empty message still arrives through onSuccess, but it gets its own
                // toast instead of the success toast.
                if (TextUtils.isEmpty(msg)) {
                    ToastHelper.makeToast(
                        this@PurchaseCompleteActivity,
                        getString(R.string.purchased_cancelsub_toast_empty),
                        Toast.LENGTH_LONG
                    ).show()
                } else
                    ToastHelper.makeToast(
                        this@PurchaseCompleteActivity,
                        getString(R.string.purchased_cancelsub_toast_success),
                        Toast.LENGTH_LONG
                    ).show()
                // Guards against the case where cancelSubscription runs before any popup was
                // assigned.
                if (::pop.isInitialized)
                    pop.dismiss()
            }

            // On failure the cancellation popup is left open, and only the loading popup is
            // dismissed.
            override fun onFailed(message: String) {
                loadingPop.dismiss()
                ToastHelper.makeToast(
                    this@PurchaseCompleteActivity,
                    getString(R.string.purchased_cancelsub_toast_error),
                    Toast.LENGTH_LONG
                ).show()
            }

        }
        )
    }
}
