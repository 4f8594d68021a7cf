/*
 * Runs the subscription upgrade screen, with a swipeable pager of feature pages, three plan tiles,
 * a restore button and a close button. onCreate wires the purchase presenter, the views, the login
 * clients and EventBus in that order. The presenter hands back a map of products keyed by plan id
 * through showProducts, which fills in the prices and sets productsLoaded; until then, taps on
 * plans and restore are ignored. Buying and restoring both wait for sign-in through
 * runWhenSignedIn and show loadingPop. setLoading and RouteOption events later dismiss it and open
 * PurchaseCompleteActivity on success.
 */
package app.lorlavo.vpn.free.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.event.RouteOption
import app.lorlavo.vpn.free.auth.LoginPresenter
import app.lorlavo.vpn.free.auth.ResultContract
import app.lorlavo.vpn.free.presenter.purchase.ProductPresenter
import app.lorlavo.vpn.free.presenter.purchase.PurchaseContract
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.PaymentPop
import core.lib.ser.pojo.Product
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.ceil

class UpgradeActivity : CompatStatusBarActivity(), View.OnClickListener, PurchaseContract.ProductView,
        ResultContract.ResultCallback {
    /**
     * Built with this activity as its view; initWithContext in onCreate must run before any
     * purchase or restore call.
     */
    val purchasePresenter = ProductPresenter(this)
    /**
     * Stays false until showProducts has filled every label, so onClick cannot look up a product
     * that has not arrived yet.
     */
    private var productsLoaded = false
    /**
     * Assigned in setupViews; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var paymentMethodPop: PaymentPop
    private var loginPresenter = LoginPresenter(this)
    /**
     * Keyed by plan id strings such as "premium_month_12" and filled only by showProducts.
     */
    private val products = HashMap<String, Product>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.iap_activity)
        purchasePresenter.initWithContext(this)
        setupViews()
        loginPresenter.initClients(this)
        // Needed for onPaymentComplete to receive RouteOption events; onDestroy undoes it.
        EventBus.getDefault().register(this)
    }

    private fun setupViews() {
        paymentMethodPop = PaymentPop(this)
        val pageViews = arrayListOf<View>()
        // Pages are inflated with no parent because ProductPagerAdapter adds each one to the pager
        // container itself.
        pageViews.add(layoutInflater.inflate(R.layout.iap_switcher_one, null))
        pageViews.add(layoutInflater.inflate(R.layout.iap_switcher_two, null))
        pageViews.add(layoutInflater.inflate(R.layout.iap_switcher_three, null))
        pageViews.add(layoutInflater.inflate(R.layout.iap_switcher_four, null))
        val viewPager: ViewPager = findViewById(R.id.viewpager)
        viewPager.adapter = ProductPagerAdapter(pageViews)
        findViewById<RelativeLayout>(R.id.sku1).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.sku2).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.sku3).setOnClickListener(this)
        findViewById<TextView>(R.id.restore_purchase).setOnClickListener(this)
        findViewById<ImageView>(R.id.close).setOnClickListener(this)
        findViewById<TextView>(R.id.restore_purchase)
                .text = getString(R.string.iap_btn_restore).toUpperCase()
    }

    /**
     * Serves a fixed list of pre-inflated pages, with each page's key object being the view
     * itself; destroyItem detaches that same view so instantiateItem can attach it again when the
     * user swipes back.
     */
    class ProductPagerAdapter(private val views: List<View>) : PagerAdapter() {
        override fun getCount(): Int {
            return views.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(views[position])
        }
    }

    /**
     * The three tiles map to the 12-, 6- and 1-month plan ids; once products are loaded, the !!
     * lookups assume all three ids are in the map.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sku1 -> {
                if (productsLoaded)
                    purchaseProduct(products["premium_month_12"]!!)
            }
            R.id.sku2 -> {
                if (productsLoaded)
                    purchaseProduct(products["premium_month_6"]!!)
            }
            R.id.sku3 -> {
                if (productsLoaded)
                    purchaseProduct(products["premium_month_1"]!!)
            }
            R.id.restore_purchase -> {
                if (productsLoaded) {
                    // The loading popup is shown before the request so that setLoading can dismiss
                    // it when the result comes back.
                    loginPresenter.runWhenSignedIn {
                        loadingPop.showPopupWindow()
                        purchasePresenter.restorePurchase()
                    }
                }
            }
            R.id.close -> finish()
        }
    }

    private fun purchaseProduct(product: Product) {
        // After sign-in, the payment-method popup opens for this product; picking a method closes
        // it and shows loadingPop, which onPaymentComplete later dismisses.
        loginPresenter.runWhenSignedIn {
            paymentMethodPop.setOnItemClickListener(object : PaymentPop.OnItemClickListener {
                override fun onItemClick(v: View) {
                    paymentMethodPop.dismiss()
                    loadingPop.showPopupWindow()
                }
            })
            paymentMethodPop.setProduct(product)
            paymentMethodPop.showPopupWindow()
        }
    }

    /**
     * Merges the presenter's map into products, hides the spinners and writes each tile's price
     * and saving labels.
     */
    @SuppressLint("SetTextI18n")
    override fun showProducts(list: HashMap<String, Product>) {
        products.putAll(list)
        val skuLoadings = listOf(
                findViewById<ProgressBar>(R.id.sku1_loading),
                findViewById(R.id.sku2_loading),
                findViewById(R.id.sku3_loading)
        )
        val length = list.size
        // Hides spinners in tile order, one for each product returned, so three products clear all
        // three.
        for (index in 0 until length) {
            skuLoadings[index].visibility = View.INVISIBLE
        }
        // All three plan ids must be in list, or these !! lookups throw NullPointerException
        // before productsLoaded is set.
        val sku1Price = list["premium_month_12"]!!.pricing
        // Monthly price is total over months, e.g. 60.00 over 12 gives 5.00, shown as "5.00"
        // followed by the month suffix.
        val sku1PricePerMonth = sku1Price / list["premium_month_12"]!!.interval_month
        val sku2Price = list["premium_month_6"]!!.pricing
        val sku2PricePerMonth = sku2Price / list["premium_month_6"]!!.interval_month
        val sku3Price = list["premium_month_1"]!!.pricing
        findViewById<TextView>(R.id.sku1_price).text = list["premium_month_12"]!!.currecy + " " +
                "%.2f".format(sku1PricePerMonth) + getString(R.string.all_pricing_month)
        findViewById<TextView>(R.id.sku2_price).text = list["premium_month_6"]!!.currecy + " " +
                "%.2f".format(sku2PricePerMonth) + getString(R.string.all_pricing_month)
        // The one-month tile shows its full price, since that already is a monthly figure.
        findViewById<TextView>(R.id.sku3_price).text = list["premium_month_1"]!!.currecy + " " +
                "%.2f".format(sku3Price) + getString(R.string.all_pricing_month)
        // The last argument is the monthly price as a percentage of the one-month plan's price
        findViewById<TextView>(R.id.sku1_price_des).text =
                getString(R.string.iap_label_pricing).format(
                        list["premium_month_12"]!!.currecy + " " + "%.2f".format(sku1Price),
                        list["premium_month_12"]!!.interval_month,
                        ceil(sku1PricePerMonth.div(sku3Price).times(100)).toInt().toString()) + "%"
        // Arguments are the total price, the month count and a percentage; e.g. 30.00 over 6
        // months is 5.00, and 5.00 / 10.00 × 100 = 50, giving "50%"; ceil rounds up, so 49.2
        // becomes 50.
        findViewById<TextView>(R.id.sku2_price_des).text =
                getString(R.string.iap_label_pricing).format(
                        list["premium_month_6"]!!.currecy + " " + "%.2f".format(sku2Price),
                        list["premium_month_6"]!!.interval_month,
                        ceil(sku2PricePerMonth.div(sku3Price).times(100)).toInt().toString()) + "%"
        // Set last, so plan and restore taps only start working once every label is filled.
        productsLoaded = true
    }

    /**
     * Always dismisses loadingPop; true toasts success, opens PurchaseCompleteActivity and closes
     * this screen, while false shows the restore error toast.
     */
    override fun setLoading(isLoading: Boolean) {
        loadingPop.dismiss()
        if (isLoading) {
            ToastHelper.makeToast(this@UpgradeActivity,
                    getString(R.string.login_toast_success_prime), Toast.LENGTH_LONG).show()
            startActivity(Intent(this@UpgradeActivity, PurchaseCompleteActivity::class.java))
            finish()
        } else {
            ToastHelper
                    .makeToast(this@UpgradeActivity, getString(R.string.iap_toast_restore_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delivered on the main thread; a disabled event only toasts when via is "default", and any
     * other via value just clears the loading popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaymentComplete(event: RouteOption) {
        loadingPop.dismiss()
        if (event.enabled) {
            startActivity(Intent(this@UpgradeActivity, PurchaseCompleteActivity::class.java))
            finish()
        } else {
            if (event.via == "default") {
                ToastHelper
                        .makeToast(this@UpgradeActivity, getString(R.string.loading_payment_error),
                                Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the sign-in flows started by runWhenSignedIn finish.
        loginPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Closes the screen only when sign-in succeeded and the account already has isPrime set; in
     * every other case the user stays on the upgrade screen.
     */
    override fun onResult(success: Boolean, isPrime: Boolean) {
        if (success) {
            if (isPrime) {
                finish()
            }
        }
    }

}
