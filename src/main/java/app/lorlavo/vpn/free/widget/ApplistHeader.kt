/*
 * Header view for the bypass app list. It inflates bypass_list_header into itself, opens a filter
 * popup menu when the filter area is tapped, sends the user to UpgradeActivity from the upgrade
 * banner, and shows or hides the premium prompts according to VipManager. Every constructor runs
 * the same inflate-then-wire sequence, because the wiring needs the inflated children to exist.
 */
package app.lorlavo.vpn.free.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.billing.VipManager

import com.lorlavo.comm.getString

class ApplistHeader : RelativeLayout {
    /**
     * Set this before the filter area is tapped. A popup that is already shown keeps the listener
     * it got, or none.
     */
    var mListener: PopupMenu.OnMenuItemClickListener? = null
    /**
     * Assigned only on a filter tap, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var popupMenu: PopupMenu

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.bypass_list_header, this, true)
        setupListeners()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.bypass_list_header, this, true)
        setupListeners()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.bypass_list_header, this, true)
        setupListeners()
    }

    fun setOnMenuClickListener(listener: PopupMenu.OnMenuItemClickListener) {
        mListener = listener
    }

    fun setSwitchChecked(checked: Boolean) {
        val switchCompat = findViewById<SwitchCompat>(R.id.main_switch)
        switchCompat.isChecked = checked
    }

    /**
     * Takes a string resource id, not text.
     */
    fun setTitle(title: Int) {
        val textView = findViewById<TextView>(R.id.all_apps)
        textView.text = getString(title)
    }

    private fun setupListeners() {
        findViewById<RelativeLayout>(R.id.filter_apps).setOnClickListener { v: View? ->
            popupMenu = PopupMenu(context, findViewById(R.id.anchor))
            popupMenu.menuInflater.inflate(R.menu.bypass_popup_appfilter, popupMenu.menu)
            popupMenu.show()
            if (mListener != null) {
                popupMenu.setOnMenuItemClickListener(mListener)
            }
        }
        val goToUpgrade = findViewById<RelativeLayout>(R.id.upgrade_to_premium)
        goToUpgrade.setOnClickListener { v: View? ->
            context.startActivity(Intent(context, UpgradeActivity::class.java))
        }

        val upgradeViewDesc = findViewById<TextView>(R.id.upgrade_view_desc)
        upgradeViewDesc.text = getString(R.string.all_prompt_upgrade_three)

        // Premium visibility is set once here. After VIP status changes, the owner has to call
        // updatePremiumViews again.
        updatePremiumViews()
    }

    /**
     * VIP users see neither the upgrade banner nor the bypass description, and GONE also frees the
     * space those views took in the layout.
     */
    fun updatePremiumViews() {
        if (VipManager.isVip()) {
            val frameLayout = findViewById<FrameLayout>(R.id.upgrade_to_premium_framelayout)
            frameLayout.visibility = View.GONE
            val textView = findViewById<TextView>(R.id.no_premium_bypass_description)
            textView.visibility = View.GONE
        } else {
            val frameLayout = findViewById<FrameLayout>(R.id.upgrade_to_premium_framelayout)
            frameLayout.visibility = View.VISIBLE
            val textView = findViewById<TextView>(R.id.no_premium_bypass_description)
            textView.visibility = View.VISIBLE
        }
    }
}
