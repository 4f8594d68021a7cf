/*
 * A bottom-anchored popup that offers two ways to pay for a product, which must be set first
 * through setProduct. The Google Play button starts the billing flow through the shared
 * BillingRepository. A purchase whose SKU matches stores its purchase time and is passed to
 * attachPlaySubscription, and any other billing result posts RouteOption(false). A success from
 * that call posts RouteOption(true) and StateHolder(true), marks the user as VIP and stores the
 * server's expiry. The card button opens the card payment activity with the product's stripe_plan,
 * and the navigation bar colour is swapped while the popup is shown and restored on dismiss.
 */
package app.lorlavo.vpn.free.widget.popupwindow

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.CreditCardPaymentActivity
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.RouteOption
import app.lorlavo.vpn.free.event.StateHolder
import app.lorlavo.vpn.free.purchase.google.BillingRepository
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import com.lorlavo.comm.utils.RetryPolicy
import core.lib.subscription.StripeSubscriptionService
import core.lib.ser.pojo.Product
import core.lib.ser.pojo.stripe.Subscription
import core.lib.utils.PrefsUtils
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class PaymentPop(private val mContext: Context) : BasePopupWindow(mContext) {

    /**
     * Stays null until setProduct runs; both pay handlers dereference it with !!, so it must be
     * set before either button is tapped.
     */
    private var product: Product? = null
    private val repository : BillingRepository
    private var listener: OnItemClickListener? = null
    init {
        setOnBeforeShowCallback(object : OnBeforeShowCallback {
            override fun onBeforeShow(contentView: View?, targetView: View?, anchorViewInScreen: Boolean): Boolean {
                // Blur is switched on inside this callback, just before each show.
                setBlurBackgroundEnable(true)
                return true
            }
        })
        popupGravity = Gravity.BOTTOM

        // The click lambdas bound here read repository only when tapped, after init has finished
        // assigning it below.
        bindEvent()
        repository = BillingRepository.getInstance(AppGlobals.application)
        repository.startDataSourceConnections()
        setOnDismissListener(object :OnDismissListener{
            override fun onDismiss() {
                (context as Activity).window.navigationBarColor = context.resources.getColor(R.color.dark)
            }
        })

    }

    override fun showPopupWindow() {
        super.showPopupWindow()
        (context as Activity).window.navigationBarColor = context.resources.getColor(R.color.gray_20)
    }

    private fun bindEvent() {
        findViewById<TextView>(R.id.google_pay).text = context!!.getString(R.string.dialog_payment_btn_google).uppercase(Locale.getDefault())
        findViewById<TextView>(R.id.card_pay).text = context!!.getString(R.string.dialog_payment_btn_card).uppercase(Locale.getDefault())
        // The popup dismisses right after launching the flow and does not wait for the result, so
        // the purchase callback can arrive after it is gone.
        findViewById<View>(R.id.google_pay).setOnClickListener { v ->
            if (listener != null) {
                listener!!.onItemClick(v)
            }
            repository.launchBillingFlow(mContext as Activity,
                product!!.play_sku,
                object : BillingRepository.OnPurchaseFinishedListener {
                    override fun onPurchaseFinished(
                        responseCode: Int,
                        purchases: MutableList<Purchase>?) {
                        // The first purchase whose SKU matches returns early, so the failure event
                        // below is posted only when there is no match, for example after a non-OK
                        // code or a list holding only other SKUs.
                        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                            for (purchase in purchases) {
                                if (purchase.sku == product!!.play_sku) {
                                    // Purchase time is stored as a provisional expiry; a
                                    // successful attach with a non-null subscription overwrites it
                                    // with expiry_time.
                                    PrefsUtils.getInstance(context).put(
                                        PrefsUtils.EXPIRY_TIME,
                                        purchase.purchaseTime
                                    )
                                    attachPlaySubscription(
                                        product!!.play_sku,
                                        purchase.purchaseToken,
                                        purchase.orderId
                                    )
                                    return
                                }
                            }
                        }
                        EventBus.getDefault().post(RouteOption(false))
                    }

                })

            dismiss()
        }
        // The card path notifies the listener, starts the card activity with the product's
        // stripe_plan, then dismisses.
        findViewById<View>(R.id.card_pay).setOnClickListener { v ->
            if (listener != null) {
                listener!!.onItemClick(v)
            }
            (mContext as Activity).startActivity(
                CreditCardPaymentActivity.newIntent(mContext,
                    product!!.stripe_plan))
            dismiss()
        }
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
    }

    /**
     * Public, and re-invoked by the retry block in onFailed with the same SKU, token and order id.
     */
    fun attachPlaySubscription(
        sku: String,
        token: String,
        gpa: String) {
        StripeSubscriptionService.attachPlaySubscription(sku,
            token,
            gpa,
            object : StripeSubscriptionService.ResultListener<Subscription?> {
                // If t is null, the purchase time stored by the billing callback stays as the
                // expiry.
                override fun onSuccess(t: Subscription?) {
                    EventBus.getDefault().post(RouteOption(true))
                    VipManager.setVip(true)
                    EventBus.getDefault().post(StateHolder(true))
                    if (t != null){
                        PrefsUtils.getInstance(mContext).put(PrefsUtils.EXPIRY_TIME,t.expiry_time)
                    }
                    RetryPolicy.reset()

                }

                override fun onFailed(message: String) {
                    // "NOT_FOUND" is the only message treated as final; it shows a toast and posts
                    // no RouteOption. Any other message resubmits the same call through
                    // RetryPolicy, and RouteOption(false) is posted only from onRetryComplete.
                    if (message != "NOT_FOUND") {
                        Logger.log("attachPlaySubscription", "failed  retry")
                        RetryPolicy.retryPolicy {
                            attachPlaySubscription(sku, token, gpa)
                        }.setListener(object : RetryPolicy.RetryListener {
                            override fun onRetryComplete() {
                                EventBus.getDefault().post(RouteOption(false))
                            }

                        })
                    } else {
                        Logger.log("attachPlaySubscription", "failed : not found")
                        ToastHelper.makeToast(mContext,
                            AppGlobals.getString(R.string.loading_payment_unsupported),
                            Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    fun setProduct(product: Product) {
        this.product = product
    }

    /**
     * Show and dismiss use mirrored vertical translation values with the same duration of 300.
     */
    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1.0f, 0.0f, 300)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0.0f, 1.0f, 300)
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.dialog_payment)
    }

    /**
     * Optional; when set, it receives the tapped view of either pay button before that button's
     * own action runs.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View)
    }

    companion object {
        var PAYMENT_REQUEST_CODE = 101
    }

}
