/*
 * Subscribes the user with a payment card through Stripe: it builds a card, exchanges it for a
 * token, then creates a subscription for the given SKU. Each stage runs in a callback of the one
 * before, and any failure stops the chain and sends a stage-specific error key to the view. A new
 * or already existing subscription marks the user VIP and posts a StateHolder event. The context
 * must be set with initWithContext before subscribing.
 */
package app.lorlavo.vpn.free.presenter.purchase

import android.content.Context
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.StateHolder
import com.lorlavo.comm.utils.Logger
import core.lib.subscription.StripeSubscriptionService
import core.lib.ser.pojo.stripe.Subscription
import core.lib.utils.PrefsUtils
import org.greenrobot.eventbus.EventBus

class CardPresenter(val mView: PurchaseContract.CardContract.CardView) {
    /**
     * Set by initWithContext. The token call and the expiry-time write read it, so it must be
     * initialized before subscribeWithCard runs.
     */
    private lateinit var mContext: Context
    private var skuId: String = ""

    fun initWithContext(context: Context) {
        mContext = context
    }

    fun subscribeWithCard(
        sku_id: String,
        number: String,
        expMonth: Int,
        expYear: Int,
        cvc: String,
        name: String,
        addressLine1: String,
        addressLine2: String,
        addressCity: String,
        addressState: String,
        addressZip: String,
        addressCountry: String,
        description: String?,
        metadata: MutableMap<String, String>?
    ) {
        // Recorded on every call, but the subscription request below uses the sku_id parameter
        // directly.
        this.skuId = sku_id
        mView.showProgress()
        // A null card ends the flow with the create_card error before any token request is made.
        val card = StripeSubscriptionService.createCard(
            number,
            expMonth,
            expYear,
            cvc,
            name,
            addressLine1,
            addressLine2,
            addressCity,
            addressState,
            addressZip,
            addressCountry,
            description,
            metadata
        )
        if (card != null) {
            // Exceptions thrown out of createStripeToken become the same create_card_token error
            // as a reported token failure.
            try {
                StripeSubscriptionService.createStripeToken(
                    mContext,
                    card,
                    object : StripeSubscriptionService.ResultListener<String> {
                        override fun onSuccess(result: String?) {
                            handleToken(result as String?)
                        }

                        fun handleToken(result: String?) {
                            // A null or empty token counts as failure, so no subscription is
                            // attempted with it.
                            if (result != null && result != "") {
                                Logger.log(
                                    "rowan",
                                    "cardToken received"
                                )
                                StripeSubscriptionService.createStripeSubscription(
                                    result,
                                    sku_id,
                                    object : StripeSubscriptionService.ResultListener<Subscription> {
                                        override fun onSuccess(subscription: Subscription?) {
                                            handleSubscription(subscription as Subscription?)
                                        }

                                        fun handleSubscription(subscription: Subscription?) {
                                            Logger.log("createStripeSubscription success result =$subscription")
                                            // set VIP
                                            VipManager.setVip(true)
                                            // VIP status and the StateHolder(true) event are set
                                            // before the null check. A null subscription therefore
                                            // still grants VIP, but it leaves the stored expiry
                                            // time untouched.
                                            EventBus.getDefault().post(StateHolder(true))
                                            if (subscription != null) {
                                                PrefsUtils.getInstance(mContext)
                                                    .put(
                                                        PrefsUtils.EXPIRY_TIME,
                                                        subscription.expiry_time
                                                    )
                                            }
                                            // Reached for both null and non-null subscriptions.
                                            mView.showSuccess()
                                        }


                                        override fun onFailed(message: String) {
                                            Logger.log("createStripeSubscription failed message =$message")
                                            // an existing subscription still grants VIP
                                            if (message == "ALREADY_EXISTS") {
                                                VipManager.setVip(true)
                                                // Unlike a new subscription, this path posts
                                                // StateHolder(false) and reports ALREADY_EXISTS
                                                // through showError rather than showSuccess.
                                                EventBus.getDefault().post(StateHolder(false))
                                                mView.showError("ALREADY_EXISTS")
                                            } else
                                                mView.showError("create_stripe_subscription")
                                        }
                                    })
                            } else {
                                Logger.log("rowan", "cardToken error")
                                mView.showError("create_card_token")
                            }
                        }

                        // Token failures reported by the service share the create_card_token key
                        // with empty tokens and thrown exceptions.
                        override fun onFailed(message: String) {
                            Logger.log(
                                "rowan",
                                "cardToken error = $message"
                            )
                            mView.showError("create_card_token")
                        }
                    })
            } catch (e: Exception) {
                Logger.log("rowan", "cardToken error = $e")
                this.mView.showError("create_card_token")
            }
        } else {
            Logger.log("rowan", "createCard validateCard error")
            this.mView.showError("create_card")
        }
    }
}
