/*
 * Collects card and billing details, checks the card number, expiry and CVC when the pay button is
 * tapped, and hands the values and the SKU to CardPresenter.subscribeWithCard. The presenter
 * reports back through showProgress, showSuccess and showError. Each of the last two waits one
 * second on the main thread, dismisses the loading popup, posts a RouteOption on EventBus and
 * closes the screen. GuideActivity listens for that event. The SKU comes in through the "sku_id"
 * extra set by newIntent, so the activity must be started from that intent.
 */
package app.lorlavo.vpn.free.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.event.RouteOption
import app.lorlavo.vpn.free.presenter.purchase.CardPresenter
import app.lorlavo.vpn.free.presenter.purchase.PurchaseContract
import app.lorlavo.vpn.free.widget.CardNumberWatcher
import com.lorlavo.comm.AppGlobals
import kotlinx.android.synthetic.main.cardinfo_activity.*
import org.greenrobot.eventbus.EventBus

class CreditCardPaymentActivity: CompatStatusBarActivity(), PurchaseContract.CardContract.CardView {

    /**
     * Bound to the main looper so the delayed result blocks touch views and finish on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    var skuId = ""
    val presenter: CardPresenter = CardPresenter(this)

    companion object {

        // The extra written here is the one onCreate reads back into skuId.
        fun newIntent(context: Context, skuId: String): Intent {
            val intent = Intent(context, CreditCardPaymentActivity::class.java)
            intent.putExtra("sku_id", skuId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.initWithContext(this)
        val intent = intent
        // A missing "sku_id" extra makes these non-null assertions throw, so callers must start
        // the screen through newIntent.
        skuId = intent!!.extras!!.getString("sku_id")!!
        setContentView(R.layout.cardinfo_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        toolbar.setTitleTextColor(AppGlobals.getResources().getColor(R.color.gray_20))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The toolbar back arrow goes through onBackPressed, so it also posts the "cancel" event.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setNavigationIcon(R.drawable.ic_back)

        setupListeners()
    }

    private fun setupListeners() {

        name.setOnEditorActionListener (NameEnterListener)
        email.setOnEditorActionListener(EmailEnterListener)
        address.setOnEditorActionListener(AddressEnterListener)
        city.setOnEditorActionListener(CityEnterListener)
        state.setOnEditorActionListener(StateEnterListener)
        zip_code.setOnEditorActionListener(ZipCodeEnterListener)

        complete_payment.setOnClickListener {
            val numberValid: Boolean
            // Only the length is checked: 16 or more digits passes (the grouping spaces do not count).
            if (TextUtils.isEmpty(card_number.text.toString()) || card_number.text.toString().replace(" ", "").length < 16) {
                numberValid = false
                card_error_text.text = getString(R.string.cardinfo_label_error_number)
            } else {
                numberValid = true
                card_error_text.text = ""
            }
            // expiry date
            val dateValid: Boolean
            // Month and year must both be filled in, and the month may be at most 12; for example,
            // "13" fails. The year has no range check.
            if (TextUtils.isEmpty(card_mm.text.toString()) ||
                    TextUtils.isEmpty(card_yy.text.toString()) ||
                        card_mm.text.toString().toInt() > 12) {
                dateValid = false
                card_data_error_text.text = getString(R.string.cardinfo_label_error_date)
            } else {
                dateValid = true
                card_data_error_text.text = ""
            }

            val cvcValid: Boolean
            // At least three characters pass; "12" fails, while "123" and "1234" both pass.
            if (TextUtils.isEmpty(cvc.text.toString()) || cvc.text.toString().length < 3) {
                cvcValid = false
                card_cvc_error_text.text = getString(R.string.cardinfo_label_error_cvc)
            } else {
                cvcValid = true
                card_cvc_error_text.text = ""
            }

            // All three checks have already run and set their messages, so every invalid field
            // shows its error at once before the request is skipped.
            if(!numberValid || !dateValid || !cvcValid) {
                error_layout.visibility = View.VISIBLE
                return@setOnClickListener
            } else {
                error_layout.visibility = View.GONE
            }

            // The card number is passed as typed, with grouping spaces kept. Month and year go as
            // ints, and the last two arguments are null.
            presenter.subscribeWithCard(skuId,
                card_number.text.toString(),
                card_mm.text.toString().toInt(),
                card_yy.text.toString().toInt(),
                cvc.text.toString(),
                name.text.toString(),
                email.text.toString(),
                address.text.toString(),
                city.text.toString(),
                state.text.toString(),
                zip_code.text.toString(),
                county.text.toString(), null, null)
        }

        CardNumberWatcher.attach(card_number)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Posted with "cancel" after the back press. The error toasts only fire for via "default",
        // so cancelling shows no toast.
        EventBus.getDefault().post(RouteOption(false, "cancel"))
        finish()
    }

    /**
     * Shows the activity's loading popup, which showSuccess and showError dismiss.
     */
    override fun showProgress() {
        loadingPop.setMessage(R.string.loading_payment_preparing)
        loadingPop.showPopupWindow()
    }

    override fun showSuccess() {
        // The success path posts RouteOption(true). In GuideActivity this opens
        // PurchaseCompleteActivity.
        handler.postDelayed({
            loadingPop.setMessage(R.string.loading_payment_success)
            loadingPop.dismiss()
            EventBus.getDefault().post(RouteOption(true))
            finish()
        }, 1000L)
    }

    override fun showError(paymentError: String) {
        // An "ALREADY_EXISTS" error is handled like a success and posts an enabled RouteOption, so
        // the guide screen moves on to the completion page.
        if (paymentError == "ALREADY_EXISTS") {
            handler.postDelayed({
                loadingPop.setMessage(R.string.loading_payment_existed)
                loadingPop.dismiss()
                EventBus.getDefault().post(RouteOption(true))
                finish()
            }, 1000L)
        } else {
            // Every other error posts RouteOption(false) without a via argument, and the screen
            // closes after the same one-second delay.
            handler.postDelayed({
                loadingPop.setMessage(R.string.loading_payment_error)
                loadingPop.dismiss()
                EventBus.getDefault().post(RouteOption(false))
                finish()
            }, 1000L)
        }
    }
}
