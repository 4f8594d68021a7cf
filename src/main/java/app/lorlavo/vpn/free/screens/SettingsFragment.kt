/*
 * Drives the settings screen: it inflates the preferences layout, routes every row through one
 * click handler, and keeps the sign-in label and the upgrade and restore rows in step with the VIP
 * state held by VipManager. Sign-in, sign-out and restore go through the presenter from
 * PresenterProvider. The presenter is attached in onCreateView and receives onActivityResult, so
 * results of activities it starts come back to it. Restore shows the host activity's loading popup
 * and asks VipManager to check the subscription. It then opens the purchase-complete screen or
 * shows an error toast, while the other rows open activities or links through intents.
 */
package app.lorlavo.vpn.free.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.BypassActivity
import app.lorlavo.vpn.free.activities.PurchaseCompleteActivity
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.activities.WebActivity
import app.lorlavo.vpn.free.billing.VipCallback
import app.lorlavo.vpn.free.billing.VipChangeListener
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.auth.ResultContract
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.widget.ConfirmPopupWindow
import app.lorlavo.vpn.free.widget.ToastHelper
import com.lorlavo.comm.utils.AppConstants
import com.lorlavo.comm.utils.Logger
import core.lib.VpnState
import core.lib.utils.PrefsUtils
import kotlinx.android.synthetic.main.main_fragment_prefs.*

class SettingsFragment : Fragment(), View.OnClickListener, ResultContract.ResultCallback {
    companion object {
        /**
         * Builds the fragment with an empty argument bundle; nothing in the shown code reads
         * arguments back.
         */
        fun newInstance(): SettingsFragment {
            val args = Bundle()
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Created at construction with this fragment as its callback, before any view exists.
    private val presenter: ResultContract.ResultView = PresenterProvider.getSignPresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Attaching here, before the view is returned, means the presenter already holds the
        // fragment by the time onClick calls logOut or runWhenSignedIn.
        presenter.attachFragment(this)
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        return View.inflate(context, R.layout.main_fragment_prefs, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every row registers this fragment as listener and onClick dispatches on the view id, so
        // a new row needs both a line here and a branch there.
        view.findViewById<View>(R.id.appUseVpn_view).setOnClickListener(this)
        view.findViewById<View>(R.id.notifications_view).setOnClickListener(this)
        view.findViewById<View>(R.id.rate_us_view).setOnClickListener(this)
        view.findViewById<View>(R.id.terms_view).setOnClickListener(this)
        view.findViewById<View>(R.id.privacy_view).setOnClickListener(this)
        view.findViewById<View>(R.id.upgrade_to_premium).setOnClickListener(this)
        view.findViewById<View>(R.id.sigin_view).setOnClickListener(this)
        view.findViewById<View>(R.id.technical_view).setOnClickListener(this)
        view.findViewById<View>(R.id.restore_purchase).setOnClickListener(this)
        view.findViewById<View>(R.id.follow_us_on_facebook).setOnClickListener(this)

        // The leading space sits outside the formatted text; the format receives the version name
        // first and the version code second.
        view.findViewById<TextView>(R.id.setting_version).text =
            " " + String.format(
                getString(R.string.all_label_version),
                AppConstants.VERSION_NAME,
                AppConstants.VERSION_CODE
            )
        // The flag is set once the bypass screen has been opened (see onClick), so from then on
        // the "new" marker stays hidden on every creation of this view.
        val isBypassShow =
            PrefsUtils.getInstance(context).getBoolean(PrefsUtils.BYPASS_NEW_SHOW, false)
        if (isBypassShow) {
            view.findViewById<View>(R.id.bypass_new).visibility = View.INVISIBLE
        }

        // Safe to call here because the fragment's view exists once onViewCreated runs.
        updatePremiumViews()

        // The initial label depends on whether a user object is present; later changes arrive
        // through the listener below, which decides on the VIP flag instead.
        if (VipManager.getUser() != null) {
            view.findViewById<TextView>(R.id.sigin_text).setText(R.string.prefs_item_logout)
        } else {
            view.findViewById<TextView>(R.id.sigin_text).setText(R.string.prefs_item_login)
        }

        // The anonymous listener captures this view instance and updates its label whenever
        // VipManager reports a change.
        VipManager.setLoginListener(object : VipChangeListener {
            override fun onVipChanged(isVip: Boolean) {
                if (isVip) {
                    view.findViewById<TextView>(R.id.sigin_text).setText(R.string.prefs_item_logout)
                } else {
                    view.findViewById<TextView>(R.id.sigin_text).setText(R.string.prefs_item_login)
                }
            }
        })

        // Uppercased with the default locale rules of toUpperCase.
        view.findViewById<TextView>(R.id.restore_purchase).text =
            getString(R.string.iap_btn_restore).toUpperCase()
    }

    override fun onClick(v: View?) {
        // The view is dereferenced with !!, and ids with no branch fall through without any
        // action.
        when (v!!.id) {
            R.id.appUseVpn_view -> {
                val intent = Intent(activity, BypassActivity::class.java)
                startActivity(intent)
                // Recording the visit makes later onViewCreated calls hide the marker; the line
                // below hides the current one at once.
                PrefsUtils.getInstance(context).putBoolean(PrefsUtils.BYPASS_NEW_SHOW, true)
                view!!.findViewById<View>(R.id.bypass_new).visibility = View.INVISIBLE
            }
            R.id.notifications_view -> {
                openNotificationSettings()
            }
            R.id.sigin_view -> {
                // A present user turns the row into a logout that needs confirmation; otherwise
                // the row starts sign-in.
                if (VipManager.getUser() != null) {
                    val title = getString(R.string.dialog_logout_title)
                    val desc = getString(R.string.dialog_logout_desc)
                    val confirm = getString(R.string.dialog_logout_btn_confirm)
                    val cancel = getString(R.string.dialog_logout_btn_cancel)
                    ConfirmPopupWindow.Builder()
                        .setTitle(title)
                        .setDesc(desc)
                        .setConfirmText(confirm)
                        .setCancelText(cancel)
                        .setConfirmListener(object : ConfirmPopupWindow.OnButtonClickListener {
                            override fun onClick(popupWindow: ConfirmPopupWindow, view: View) {
                                // The label is reset and the popup closed only inside the logOut
                                // callback, so if that block never runs both stay as they were.
                                presenter.logOut {
                                    sigin_text.setText(R.string.prefs_item_login)
                                    popupWindow.closeDialog()
                                }
                            }
                        })
                        .setCancelListener(object : ConfirmPopupWindow.OnButtonClickListener {
                            override fun onClick(popupWindow: ConfirmPopupWindow, view: View) {
                                popupWindow.closeDialog()
                            }
                        })
                        .build(context!!)
                        .showDialog()
                } else {
                    // The label switches to logout only when the presenter runs this block after
                    // sign-in.
                    presenter.runWhenSignedIn {
                        sigin_text.setText(R.string.prefs_item_logout)
                    }
                }
            }
            R.id.restore_purchase -> {
                // Both result paths dismiss the loading popup that is shown first. The casts
                // require the host activity to be LorlavoMainActivityNew, and context!! requires
                // the fragment to still be attached when the callback arrives.
                presenter.runWhenSignedIn {
                    (activity as LorlavoMainActivityNew).loadingPop.showPopupWindow()
                    // Runs only after the presenter has run the sign-in block, so restore always
                    // requires a signed-in user first.
                    VipManager.checkSubscription(object : VipCallback {
                        override fun onVipResult(isVip: Boolean) {
                            (activity as LorlavoMainActivityNew).loadingPop.dismiss()
                            // True opens the purchase-complete screen. False means the check
                            // finished but found no subscription, and it gets the same error toast
                            // as onFailure.
                            if (isVip) {
                                startActivity(
                                    Intent(
                                        context,
                                        PurchaseCompleteActivity::class.java
                                    )
                                )
                            } else {
                                ToastHelper.makeToast(
                                    context!!,
                                    getString(R.string.iap_toast_restore_error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onFailure(msg: String) {
                            // The failure message is only logged; the user sees the same toast as
                            // for a missing subscription.
                            Logger.log("restorePurchase", "failed = $msg")
                            (activity as LorlavoMainActivityNew).loadingPop.dismiss()
                            ToastHelper.makeToast(
                                context!!,
                                getString(R.string.iap_toast_restore_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
                }
            }
            R.id.upgrade_to_premium -> {
                startActivity(Intent(activity, UpgradeActivity::class.java))
            }

            // Opens the support request page in an external viewer through ACTION_VIEW.
            R.id.technical_view-> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://helpdesk.example/hc/en-us/requests/new")
                    )
                )
            }

            // WebActivity receives the page address under "url" and a localized title under
            // "from"; the terms branch below follows the same pattern.
            R.id.privacy_view -> {
                val intent = Intent(activity, WebActivity::class.java)
                intent.putExtra("url", "https://vpn-app.example/privacy/")
                intent.putExtra("from", getString(R.string.all_label_privacy))
                startActivity(intent)
            }
            R.id.terms_view -> {
                val termsIntent = Intent(activity, WebActivity::class.java)
                termsIntent.putExtra("url", "https://vpn-app.example/terms/")
                termsIntent.putExtra("from", getString(R.string.all_label_terms))
                startActivity(termsIntent)
            }

            // The market scheme targets the store listing for this app's package.
            R.id.rate_us_view -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=app.lorlavo.vpn.free")
                    )
                )
            }

            // Opens the social page in whatever app handles the link.
            R.id.follow_us_on_facebook -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/ExampleVpnPage-000000000000000/")
                    )
                )
            }
        }
    }

    // Opens the system notification settings for this app, falling back to the general settings screen.
    fun openNotificationSettings() {
        // The settings actions and extra keys are written as literal strings rather than taken
        // from the Settings constants.
        val DEFAULT_SETTINGS_INTENT = "android.settings.SETTINGS"
        val APP_NOTIFICATION_SETTINGS_INTENT = "android.settings.APP_NOTIFICATION_SETTINGS"

        val EXTRA_APP_PACKAGE = "android.provider.extra.APP_PACKAGE"
        val EXTRA_CHANNEL_ID = "android.provider.extra.CHANNEL_ID"

        val APP_PACKAGE_INTENT_EXTRA = "app_package"
        val APP_UID_INTENT_EXTRA = "app_uid"

        val APPLICATION_DETAILS_INTENT_FOR_19 = "android.settings.APPLICATION_DETAILS_SETTINGS"

        // Both values need a non-null activity, so this must run while the fragment is attached.
        val packageName = activity!!.applicationContext.packageName
        val uid = activity!!.applicationInfo.uid

        try {
            // On Lollipop and later the app notification screen is requested, and package and uid
            // are sent under both the provider extra keys and the "app_package"/"app_uid" pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val i = Intent()
                i.action = APP_NOTIFICATION_SETTINGS_INTENT
                i.putExtra(EXTRA_APP_PACKAGE, packageName)
                i.putExtra(EXTRA_CHANNEL_ID, uid)

                i.putExtra(APP_PACKAGE_INTENT_EXTRA, packageName)
                i.putExtra(APP_UID_INTENT_EXTRA, uid)
                startActivity(i)
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                val i = Intent()
                i.action = APPLICATION_DETAILS_INTENT_FOR_19
                i.addCategory(Intent.CATEGORY_DEFAULT)
                i.data = Uri.parse("package:$packageName")
                startActivity(i)
            } else {
                startActivity(Intent(DEFAULT_SETTINGS_INTENT))
            }
        } catch (e: Exception) {
            startActivity(Intent(DEFAULT_SETTINGS_INTENT))
        }
    }

    // Hides the upgrade and restore rows for VIP users and shows them otherwise; view!! throws if
    // the view is not yet created or already destroyed.
    fun updatePremiumViews() {
        if (VipManager.isVip()) {
            view!!.findViewById<View>(R.id.upgrade_to_premium).visibility = View.GONE
            view!!.findViewById<View>(R.id.restore_purchase).visibility = View.GONE
        } else {
            view!!.findViewById<View>(R.id.upgrade_to_premium).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.restore_purchase).visibility = View.VISIBLE
        }
    }

    // Forwarding lets the presenter handle results of activities it launched through this
    // fragment, such as sign-in.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResult(vip: Boolean, showAd: Boolean) {

    }

    // Applies the alpha only at or below a cap, 0.6 when connected and 0.2 otherwise. For example,
    // 0.5 is applied while connected but ignored while disconnected, so the earlier alpha stays.
    // It does nothing before the view exists.
    fun setBackgroundAlpha(alpha: Float) {
        if (view != null) {
            if (VpnState.isConnected) {
                if (alpha <= 0.6f) {
                    view!!.findViewById<View>(R.id.bg_view).setAlpha(alpha)
                }
            } else {
                if (alpha <= 0.2f) {
                    view!!.findViewById<View>(R.id.bg_view).setAlpha(alpha)
                }
            }
        }
    }

}
