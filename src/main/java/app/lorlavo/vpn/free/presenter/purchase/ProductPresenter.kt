/*
 * Gives the purchase screen its products from remote configuration and restores purchases through
 * VipManager, reporting both results to the product view.
 */
package app.lorlavo.vpn.free.presenter.purchase

import android.content.Context
import app.lorlavo.vpn.free.billing.VipCallback
import app.lorlavo.vpn.free.billing.VipManager
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import core.lib.subscription.RemoteConfigHolder

class ProductPresenter(val mView: PurchaseContract.ProductView) {
    private lateinit var mContext: Context

    fun initWithContext(context: Context) {
        this.mContext = context
        // Products load as soon as the context is set, so the context is in place before a refresh
        // needs it.
        loadProducts()
    }

    fun loadProducts() {
        val config = RemoteConfigHolder.config
        // A cached config with products is shown at once. Otherwise a refresh is requested, and
        // the view changes only if that refresh succeeds with a non-empty list.
        if (config != null && config.products.size > 0) {
            mView.showProducts(config.products)
        } else {
            RemoteConfigHolder.refreshWithCallback(mContext,
                object : RemoteConfigHolder.RemoteConfigCallback {
                    override fun onResult(success: Boolean) {
                        if (success) {
                            val config = RemoteConfigHolder.config
                            // The refresh reports on its worker thread; the view is shown on the main one.
                            if (config != null && config.products.size > 0)
                                AppGlobals.mainHandler.post { mView.showProducts(config.products) }
                        }
                    }
                })
        }
    }

    fun restorePurchase() {
        VipManager.checkSubscription(object : VipCallback {
            override fun onVipResult(isVip: Boolean) {
                // The VIP result is passed straight through as the loading flag, and a failure
                // sets it to false.
                mView.setLoading(isVip)
            }

            override fun onFailure(message: String) {
                Logger.log("restorePurchase", "failed = $message")
                mView.setLoading(false)
            }
        })
    }
}
