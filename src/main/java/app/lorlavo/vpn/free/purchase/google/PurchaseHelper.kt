/*
 * Wraps an in-app billing helper to query owned plans or any inventory and to launch purchases.
 * Each query passes through doHelperCheck, which reads the companion's shared helperStatus: 0 runs
 * setup and then the query, 1 rejects the call, and 2 runs it at once. Setup success sets the
 * status to 2, while failure resets it to 0 so a later call retries. handleActivityResult hands
 * purchase results back to the helper.
 */
package app.lorlavo.vpn.free.purchase.google

import android.app.Activity
import android.content.Intent
import com.hawk.android.googleplay.util.IabHelper
import com.hawk.android.googleplay.util.IabResult
import com.hawk.android.googleplay.util.Inventory
import com.hawk.android.googleplay.util.Purchase
import com.hawk.android.googleplay.util.SkuDetails
import com.lorlavo.comm.AppGlobals

/**
 * 谷歌支付检查、发起
 * 检查是初始化完成再去执行
 */
class PurchaseHelper {
    /**
     * Fetched the same way as in init and handleActivityResult.
     */
    internal val mHelper = IabHelper.getInstance(AppGlobals.application)

    /**
     * The getter builds a fresh list of the three plan ids on each access.
     */
    internal val skus get() = listOf(Sku.PREMIUM_MONTH_1, Sku.PREMIUM_MONTH_6, Sku.PREMIUM_MONTH_12)

    fun checkAvailableBill(callback: BillCheckCallback) {
        doHelperCheck({
            val list = skus
            mHelper.queryInventoryAsync(true, list, object : IabHelper.QueryInventoryFinishedListener {
                override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
                    // A failed result or a missing inventory reports the result's message, and
                    // neither case reaches onSuccess.
                    if (result.isFailure || inventory == null) {
                        val errorInfo = result.message
                        callback.onFailed(errorInfo)
                        return
                    }
                    val resultList = arrayListOf<Purchase>()
                    // Only owned ids are added, so the list is empty when none of the three plans
                    // is owned.
                    list.forEach { item ->
                        inventory.getPurchase(item)?.let { resultList.add(it) }
                    }
                    callback.onSuccess(resultList)
                }
            })
        }) {
                // Gets the in-progress message at once, or a setup failure passed through
                // AppGlobals.runOnMainDelayed.
                callback.onFailed(it)
        }
    }

    fun queryInventoryAsync(skus: List<String>, callback: OnQueryInventoryListener) {
        doHelperCheck({
            mHelper.queryInventoryAsync(true, skus, object : IabHelper.QueryInventoryFinishedListener {
                override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
                    if (result.isFailure || inventory == null) {
                        val errorInfo = result.message
                        callback.onFailed(errorInfo)
                        return
                    }
                    // Unlike checkAvailableBill, this hands over the whole inventory without
                    // filtering it.
                    callback.onQueryInventory(inventory)
                }
            })
        }) {
            callback.onFailed(it)
        }
    }

    /**
     * 发起支付
     */
    @JvmOverloads
    fun launchPurchaseFlow(act: Activity, sku: SkuDetails, requestCode: Int, listener: IabHelper.OnIabPurchaseFinishedListener, extraData: String = "") {
        // @JvmOverloads also gives Java callers a variant without extraData, which defaults to an
        // empty string.
        mHelper.launchPurchaseFlow(act, sku.sku, sku.type, requestCode, OnPurchaseFinishListener(listener), extraData)
    }

    fun launchPurchaseFlow(act: Activity, sku: String, type: String, requestCode: Int, listener: IabHelper.OnIabPurchaseFinishedListener, extraData: String = "") {
        mHelper.launchPurchaseFlow(act, sku, type, requestCode, OnPurchaseFinishListener(listener), extraData)
    }

    // 未初始化则先初始化，初始化中直接报错，已完成则直接执行
    private fun doHelperCheck(success: () -> Unit, error: (String) -> Unit) {
        when(helperStatus) {
            HELPER_STATUS -> init(success, error)

            HELPER_PROCESS_INIT -> error(HELPER_INIT_ERROR)

            HELPER_INIT_DONE -> success()
        }
    }



    companion object {
        private const val HELPER_INIT_ERROR = "purchase service is process init"
        private const val HELPER_STATUS = 0
        private const val HELPER_PROCESS_INIT = 1
        private const val HELPER_INIT_DONE = 2

        /**
         * Lives in the companion, so all PurchaseHelper instances share one setup state.
         */
        internal var helperStatus = HELPER_STATUS

        @JvmOverloads
        fun init(onSuccess:(()->Unit)?=null, onError:((String)->Unit)?=null) {
            val helper = IabHelper.getInstance(AppGlobals.application)
            // Skips setup only when the status is not 0 and the helper reports setup done, e.g.
            // status 2 after a successful setup.
            if (helperStatus != HELPER_STATUS && helper.isSetupDone()) {
                return
            }
            helperStatus = HELPER_PROCESS_INIT
            helper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult?) {
                    if (result == null || !result.isSuccess) {
                        onError?.let {
                            AppGlobals.runOnMainDelayed({
                                it("setup IabHelper failed:\n${result?.message}")
                            })
                        }
                        helperStatus = HELPER_STATUS
                    } else {
                        // The status is set before onSuccess, so the callback already sees
                        // isPlayInitialize as true.
                        helperStatus = HELPER_INIT_DONE
                        onSuccess?.invoke()
                    }
                }
            })
        }

        fun isPlayInitialize(): Boolean {
            return helperStatus == HELPER_INIT_DONE
        }

        /**
         * 接收谷歌支付回调
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            return IabHelper.getInstance(AppGlobals.application).handleActivityResult(requestCode, resultCode, data)
        }
    }
}
