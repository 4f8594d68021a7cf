/*
 * Receives a purchase check's result: a list of purchases, or a failure message.
 */
package app.lorlavo.vpn.free.purchase.google

import com.hawk.android.googleplay.util.IabPurchase
import java.util.ArrayList

interface BillCheckCallback {
    fun onSuccess(skus: ArrayList<IabPurchase>)
    fun onFailed(msg: String)
}
