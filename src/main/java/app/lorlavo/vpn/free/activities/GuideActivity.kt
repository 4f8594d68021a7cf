/*
 * Shows the yearly plan's price from the remote config products and, on the pay button, runs the
 * purchase flow through LoginPresenter and PaymentPop. It then waits on EventBus for the
 * RouteOption that the card payment screen posts. That event dismisses the loading popup and
 * either opens PurchaseCompleteActivity or, for via "default", shows an error toast. Registration
 * in onCreate is paired with unregistration in onDestroy.
 */
package app.lorlavo.vpn.free.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.event.RouteOption
import app.lorlavo.vpn.free.auth.LoginPresenter
import app.lorlavo.vpn.free.auth.ResultContract
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import core.lib.subscription.RemoteConfigHolder
import core.lib.ser.pojo.Product
import kotlinx.android.synthetic.main.iapguide_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GuideActivity : CompatStatusBarActivity(), ResultContract.ResultCallback {

    /**
     * Built at field init with this activity as its callback. initClients runs at the end of
     * onCreate, and activity results are forwarded to it.
     */
    private var presenter: LoginPresenter = LoginPresenter(this)
    /**
     * Keyed by product id; bindPricing expects both "premium_month_12" and "premium_month_1" to be
     * present.
     */
    var products: HashMap<String, Product> = HashMap()

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, GuideActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.iapguide_activity)
        // Registered before pricing is bound so a RouteOption posted while this screen exists
        // reaches onPaymentComplete.
        EventBus.getDefault().register(this)
        try {
            if (RemoteConfigHolder.config != null) {
                products = RemoteConfigHolder.config!!.products
            } else {
                finish()
            }
        } catch (e: Exception) {
            finish()
        }
        bindPricing()

        presenter.initClients(this)
    }

    @SuppressLint("SetTextI18n")
    private fun bindPricing() {
        // Per-month cost of the yearly plan. For example, pricing 60.0 over interval_month 12
        // gives 5.0.
        val monthlyPrice: Double = products["premium_month_12"]!!.pricing / products["premium_month_12"]!!.interval_month
        val singleMonthPrice: Double = products["premium_month_1"]!!.pricing
        // The last format argument is the yearly per-month price as a percent of the single-month
        // price, rounded up. For example, 5.0 against 10.0 gives ceil(50.0) = "50", and 5.0
        // against 15.0 gives ceil(33.33) = "34". The "%" sign is appended after formatting.
        price_dis.text = "${String.format(getString(R.string.iap_label_pricing),
                "${products["premium_month_12"]!!.currecy} $monthlyPrice",
                    products["premium_month_12"]!!.interval_month, Math.ceil((monthlyPrice / singleMonthPrice)*100).toInt().toString())}%"
        product_price.text = "${products["premium_month_12"]!!.currecy} $monthlyPrice"

        pay_btn.text = getString(R.string.dialog_iapguide_title).toUpperCase()
        pay_btn.setOnClickListener {
            // The payment popup is only built inside runWhenSignedIn, and it always offers the
            // yearly product.
            presenter.runWhenSignedIn {
                PaymentPop(this).let { pop: PaymentPop ->
                    pop.setOnItemClickListener(object : PaymentPop.OnItemClickListener {
                        // Choosing an item swaps the payment popup for the loading popup, which
                        // onPaymentComplete dismisses.
                        override fun onItemClick(v: View) {
                            pop.dismiss()
                            loadingPop.showPopupWindow()
                        }
                    })
                    pop.setProduct(products["premium_month_12"]!!)
                    pop.showPopupWindow()
                }
            }
        }

        icon_close.setOnClickListener {
            finish()
        }
    }

    /**
     * Every exit, including the close icon and the success path, also opens
     * LorlavoMainActivityNew.
     */
    override fun finish() {
        startActivity(Intent(this, LorlavoMainActivityNew::class.java))
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaymentComplete(event: RouteOption) {
        loadingPop.dismiss()
        if (event.enabled) {
            startActivity(Intent(this, PurchaseCompleteActivity::class.java))
            finish()
        } else {
            // Only via "default" shows the error toast. Other failure reasons, such as "cancel",
            // stay silent.
            if(event.via == "default")
                ToastHelper.makeToast(this, getString(R.string.loading_payment_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only a result that is both enabled and from a purchase closes the guide; any other
     * combination leaves it open.
     */
    override fun onResult(enabled: Boolean, fromPurchase: Boolean) {
        if(enabled && fromPurchase) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
