/*
 * Runs the main connect screen. Clicks on ConnectView's buttons go to the shared presenter's
 * connectVpn, and the upgrade banner opens a purchase or upgrade screen depending on VIP status.
 * Public methods move ConnectView through the connecting, connected, disconnected and failed
 * states, and keep the background alpha (0.6 connected, 0.2 otherwise), the logo and the banner in
 * step. rootView is set in onViewCreated and read with !!, so these methods need the view created
 * first; only setBackgroundAlpha tolerates a null root.
 */
package app.lorlavo.vpn.free.screens

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.PurchaseCompleteActivity
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.main.presenter.MainPresenter
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.service.NotificationService
import app.lorlavo.vpn.free.widget.ConfirmPopupWindow
import app.lorlavo.vpn.free.widget.ConnectView
import com.lorlavo.comm.utils.Logger
import core.lib.VpnState

class MainFragment : Fragment(), View.OnClickListener {

    /**
     * Every lookup below finds its view by id under this root each time, rather than caching the
     * view.
     */
    private var rootView: View? = null

    /**
     * Looked up again in onSaveInstanceState. Click handlers and delayed callbacks read it at the
     * moment they run.
     */
    private var connection: MainPresenter = PresenterProvider.getMainPresenter()

    companion object {
        fun newInstance():  MainFragment {
            val args = Bundle()
            val fragment = MainFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View.inflate(context, R.layout.main_fragment_main, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        // This fragment listens to both the ConnectView buttons and the upgrade layout, and
        // onClick tells them apart by view id.
        rootView!!.findViewById<ConnectView>(R.id.connectView).setConnectClickListener(this)
        rootView!!.findViewById<RelativeLayout>(R.id.upgrade_layout).setOnClickListener(this)
        updateUpgradeTheme()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        connection = PresenterProvider.getMainPresenter()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View?) {
        // v must be non-null, because !! throws otherwise. The ids connected_btn and connect_btn
        // both lead to the same connectVpn call.
        when (v!!.id) {
            R.id.connected_btn,
            R.id.connect_btn -> {
                connection.connectVpn()
            }

            R.id.upgrade_layout -> {
                // VIP status is read at click time, not when the view was created.
                if (VipManager.isVip()) {
                    startActivity(Intent(context, PurchaseCompleteActivity::class.java))
                } else {
                    startActivity(Intent(context, UpgradeActivity::class.java))
                }
            }
        }
    }

    fun setConnected(connected: Boolean) {
        // A false value changes nothing here.
        if (connected) {
            rootView!!.findViewById<ConnectView>(R.id.connectView).showConnectedState()
            rootView!!.findViewById<ImageView>(R.id.bg_view).alpha = 0.6f
            updateUpgradeTheme()
            rootView!!.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.main_logo_connected)
        }
    }

    /**
     * connectVpn runs 200 ms after tryDisconnect, queued on the root view.
     */
    fun connect() {
        connection.tryDisconnect()
        // The lambda reads connection when it fires, so a presenter swapped in by
        // onSaveInstanceState during the delay is the one that receives connectVpn.
        rootView!!.postDelayed({
            connection.connectVpn()
        }, 200)
    }


    fun startConnecting() {
        rootView!!.postDelayed({
            rootView!!.findViewById<ConnectView>(R.id.connectView).setConnecting()
        }, 150)
    }

    fun showConnected() {
        rootView!!.findViewById<ConnectView>(R.id.connectView).setConnected()
        // The button shows connected at once, but the 0.6 background and the banner refresh wait
        // 1500 ms, so updateUpgradeTheme sees VpnState as it is at that later moment.
        rootView!!.postDelayed({
            rootView!!.findViewById<ImageView>(R.id.bg_view).alpha = 0.6f
            updateUpgradeTheme()
        }, 1500)
        // Sent immediately, ahead of the delayed update. context!! requires the fragment to be
        // attached.
        NotificationService.send(context!!, "connected")
    }

    fun showDisconnected() {
        rootView!!.findViewById<ConnectView>(R.id.connectView).setDisconnected()
        updateUpgradeTheme()
        rootView!!.findViewById<ImageView>(R.id.bg_view).alpha = 0.2f
    }


    fun showError(errorCode: Int) {
        // error code 2 means the network is unavailable
        if (errorCode == 2) {
            // Declared before the builder so that both listeners can close the popup, which is
            // assigned only after build.
            var popup: ConfirmPopupWindow? = null
            val builder = ConfirmPopupWindow.Builder()
                    .setTitle(getString(R.string.dialog_error_network_title))
                    .setDesc(getString(R.string.dialog_error_network_desc))
                    .setCancelText(getString(R.string.dialog_logout_btn_cancel))
                    .setConfirmText(getString(R.string.all_btn_settings))
            builder.setCancelListener(object:ConfirmPopupWindow.OnButtonClickListener {
                override fun onClick(dialog:ConfirmPopupWindow, view:View  ) {
                    popup!!.closeDialog()
                }
            })

            builder.setConfirmListener(object:ConfirmPopupWindow.OnButtonClickListener {
                override fun onClick(dialog:ConfirmPopupWindow, view:View  ) {
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    startActivity(intent)
                    popup!!.closeDialog()
                }
            })
            // If the activity is finishing, no popup is built or shown and popup stays null.
            if (!activity!!.isFinishing) {
                popup = builder.build(context!!)
                popup.showDialog()
            }
        }
        else {
            // Any other code is passed to ConnectView unchanged.
            rootView!!.findViewById<ConnectView>(R.id.connectView).setConnectFailed(errorCode)
        }
    }

    /**
     * For VIP users the upgrade button is hidden and the VIP banner is shown, white while
     * VpnState.isConnected and gray otherwise. For non-VIP users the visibility is reversed and
     * the banner image is left alone. It is called at view creation and on the connected and
     * disconnected paths, so the banner follows the connection state.
     */
    fun updateUpgradeTheme() {
        Logger.log("changeUpgredViewTheme  isVip = ${VipManager.isVip()}")
        if (VipManager.isVip()) {
            rootView!!.findViewById<LinearLayout>(R.id.upgrade_btn).visibility = View.GONE
            rootView!!.findViewById<ImageView>(R.id.upgrade_vip_btn).visibility = View.VISIBLE
            if (VpnState.isConnected) {
                rootView!!.findViewById<ImageView>(R.id.upgrade_vip_btn).setImageResource(R.drawable.iap_prime_banner_white)
            } else {
                rootView!!.findViewById<ImageView>(R.id.upgrade_vip_btn).setImageResource(R.drawable.iap_prime_banner_gray)
            }
        } else {
            rootView!!.findViewById<LinearLayout>(R.id.upgrade_btn).visibility = View.VISIBLE
            rootView!!.findViewById<ImageView>(R.id.upgrade_vip_btn).visibility = View.GONE
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the banner's space in the layout. The logo and the enabled
     * state of ConnectView's button switch together with it.
     */
    fun setUpgradeVisible(visible: Boolean) {
        if (visible) {
            rootView!!.findViewById<RelativeLayout>(R.id.upgrade_layout).visibility = View.VISIBLE
            rootView!!.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.main_logo_connected)
            setConnectViewState(true)
        } else {
            rootView!!.findViewById<RelativeLayout>(R.id.upgrade_layout).visibility = View.INVISIBLE
            rootView!!.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.main_logo_disconnected)
            setConnectViewState(false)
        }
    }

    private fun setConnectViewState(enabled:Boolean) {
        rootView!!.findViewById<ConnectView>(R.id.connectView).setButtonEnabled(enabled)
    }

    /**
     * Clamps instead of ignoring: a value above the cap (0.6 connected, 0.2 otherwise) becomes the
     * cap. Example: disconnected with 0.5 sets 0.2, while 0.1 sets 0.1. Nothing happens before
     * onViewCreated.
     */
    fun setBackgroundAlpha(alpha: Float) {
        rootView?.let {
            if (VpnState.isConnected) {
                if ( alpha <=0.6f) {
                    it.findViewById<ImageView>(R.id.bg_view).alpha = alpha
                } else {
                    it.findViewById<ImageView>(R.id.bg_view).alpha = 0.6f
                }
            } else {
                if ( alpha <=0.2f) {
                    it.findViewById<ImageView>(R.id.bg_view).alpha = alpha
                } else {
                    it.findViewById<ImageView>(R.id.bg_view).alpha = 0.2f
                }
            }
        }
    }

}
