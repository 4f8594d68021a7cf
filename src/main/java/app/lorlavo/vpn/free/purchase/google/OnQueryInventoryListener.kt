/*
 * Receives an inventory query's result, or a failure code string.
 */
package app.lorlavo.vpn.free.purchase.google

import com.hawk.android.googleplay.util.IabInventory

interface OnQueryInventoryListener {
    fun onQueryInventory(inventory: IabInventory)
    fun onFailed(code: String)
}
