/*
 * Wraps a purchase-finished callback so that a successful purchase is recorded first. When the
 * result succeeds and a purchase is present, it updates VIP state, saves the order id under
 * vpn_sku_order_id and posts StateHolder(true) on the default EventBus. It then forwards the
 * result to the wrapped callback in every case.
 */
package app.lorlavo.vpn.free.purchase.google

import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.StateHolder
import com.hawk.android.googleplay.util.IabHelper
import com.hawk.android.googleplay.util.IabPurchase
import com.hawk.android.googleplay.util.IabResult
import com.lorlavo.comm.AppGlobals
import core.lib.utils.PrefsUtils
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

internal class OnPurchaseFinishListener(callback: IabHelper.OnIabPurchaseFinishedListener) :
    IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Held weakly, so this wrapper does not keep the callback reachable. Once the callback is
     * collected, forwarding is skipped.
     */
    private val mCallback: WeakReference<IabHelper
    .OnIabPurchaseFinishedListener> = WeakReference(callback)

    override fun onIabPurchaseFinished(result: IabResult, purchase: IabPurchase?) {
        if (result.isSuccess && purchase != null) {
            VipManager.updateVipByPurchase(purchase)
            PrefsUtils.getInstance(AppGlobals.application).putString("vpn_sku_order_id", purchase.orderId)
            EventBus.getDefault().post(StateHolder(true))
        }
        mCallback.get()?.onIabPurchaseFinished(result, purchase)
    }
}
