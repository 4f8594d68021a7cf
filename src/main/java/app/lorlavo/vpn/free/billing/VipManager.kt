/*
 * Decides whether the current user is VIP by combining an in-memory override with a per-user flag
 * stored in preferences under the Firebase uid plus "_isVip". checkSubscription asks the Stripe
 * service for the subscription, and SubscriptionCallback passes the result to the optional
 * VipCallback before calling setVip, which writes the flag and notifies the one registered
 * VipChangeListener. A change in VIP status is posted on the default EventBus as a StateHolder,
 * and a live subscription's expiry time is cached in preferences.
 */
package app.lorlavo.vpn.free.billing

import android.content.Context
import app.lorlavo.vpn.free.event.StateHolder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.hawk.android.googleplay.billing.Purchase
import com.lorlavo.comm.AppGlobals
import core.lib.subscription.StripeSubscriptionService
import core.lib.ser.pojo.stripe.Subscription
import core.lib.utils.PrefsUtils
import org.greenrobot.eventbus.EventBus

object VipManager {
    private var vipOverride = false

    private var loginListener: VipChangeListener? = null
    /**
     * The override wins. Without it, VIP needs a signed-in user whose stored flag is true, so a
     * signed-out user always reads as non-VIP.
     */
    fun isVip(): Boolean {
        if (!vipOverride) {
            if (FirebaseAuth.getInstance().currentUser == null) {
                return false
            }
            // Fall back to the per-user flag cached in preferences
            if (!PrefsUtils.getInstance(AppGlobals.application as Context)
                    .getBoolean(FirebaseAuth.getInstance().uid + "_isVip", false)
            ) {
                return false
            }
        }

        return true
    }

    fun getUser(): FirebaseUser? {
        return FirebaseAuth.getInstance().currentUser
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setLoginListener(userLoginListener: VipChangeListener) {
        loginListener = userLoginListener
    }

    fun checkSubscription(callback: VipCallback? = null) {
        StripeSubscriptionService.querySubscription(SubscriptionCallback(callback))
    }

    private class SubscriptionCallback(private val callback: VipCallback?) :
        StripeSubscriptionService.ResultListener<Subscription> {
        override fun onSuccess(t: Subscription?) {
            this.handleSubscription(t)
        }

        private fun handleSubscription(subscription: Subscription?) {
            if (callback != null) {
                callback.onVipResult(subscription != null)
            }
            // This must be read before setVip overwrites the state. For example, if the user was
            // VIP and there is now no subscription, StateHolder(false) is posted, and no event is
            // posted when nothing changed.
            val wasVip = isVip()
            setVip(subscription != null)
            if (wasVip) {
                if (subscription == null) {
                    EventBus.getDefault().post(StateHolder(false))
                }
            } else if (subscription != null) {
                EventBus.getDefault().post(StateHolder(true))
            }
            if (subscription != null) {
                PrefsUtils.getInstance(AppGlobals.application as Context).put(
                    PrefsUtils.EXPIRY_TIME, subscription
                        .expiry_time
                )
            }
        }


        override fun onFailed(message: String) {
            callback?.onFailure(message)
        }
    }

    fun updateVipByPurchase(purchase: Purchase?) {
        // When the purchase is null the override is cleared and isVip() falls back to the stored
        // flag, so a signed-in user's existing value is written back unchanged.
        vipOverride = purchase != null
        PrefsUtils.getInstance(AppGlobals.application as Context).putBoolean(
            FirebaseAuth.getInstance().uid + "_isVip",
            isVip()
        )
    }

    fun setVip(vip: Boolean) {
        vipOverride = vip
        PrefsUtils.getInstance(AppGlobals.application as Context).putBoolean(
            FirebaseAuth.getInstance().uid + "_isVip",
            vipOverride
        )
        if (loginListener != null) {
            loginListener!!.onVipChanged(getUser() != null)
        }
    }
}
