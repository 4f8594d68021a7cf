/*
 * Header row for the locations list: it inflates its own layout, links the upgrade banner to
 * UpgradeActivity, and lets callers show the chosen region and the connection state. updateRegion
 * sets the flag, the region text and the banner visibility from VipManager, while showConnected
 * and hideConnected change only the connected icon and the title style. Views are found with
 * findViewById on every call, so nothing is cached between calls.
 */
package app.lorlavo.vpn.free.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.pojo.Regions
import com.lorlavo.comm.AppGlobals
import core.lib.utils.FlagUtil
import core.lib.utils.LanguageUtil

class ServerHeaderView : RelativeLayout {
    /**
     * Each of the three constructors does the same inflation and click wiring; getContext() is
     * used because the context parameter is nullable.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_list_header, this, true)
        findViewById<RelativeLayout>(R.id.upgrade_to_premium).setOnClickListener {
            getContext().startActivity(Intent(getContext(), UpgradeActivity::class.java))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_list_header, this, true)
        findViewById<RelativeLayout>(R.id.upgrade_to_premium).setOnClickListener {
            getContext().startActivity(Intent(getContext(), UpgradeActivity::class.java))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_list_header, this, true)
        findViewById<RelativeLayout>(R.id.upgrade_to_premium).setOnClickListener {
            getContext().startActivity(Intent(getContext(), UpgradeActivity::class.java))
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateRegion(region: Regions?) {
        if (region != null) {
            findViewById<ImageView>(R.id.iv_country_flag).visibility = VISIBLE
            findViewById<ImageView>(R.id.iv_country_flag)
                .setImageDrawable(FlagUtil.getFlagDrawable(context, region.region.country))
            // For alias "Tokyo 1" and country code "JP", the text is "Tokyo 1, " followed by
            // whatever translateCountry returns for "JP".
            findViewById<TextView>(R.id.tv_region).text =
                "${region.region.alias}, ${translateCountry(region.region.country)}"
            findViewById<ImageView>(R.id.ic_connected).visibility = VISIBLE
            findViewById<TextView>(R.id.tv_fast_title)
                .setTextAppearance(context, R.style.server_region_title_selected)
        } else {
            findViewById<ImageView>(R.id.iv_country_flag).visibility = GONE
            findViewById<TextView>(R.id.tv_region)
                .text = AppGlobals.getString(R.string.locations_item_fastest_desc)
        }
        // The premium banner is checked again on every update, so a user who has become VIP loses
        // it the next time this runs.
        if (VipManager.isVip()) {
            findViewById<RelativeLayout>(R.id.upgrade_to_premium).visibility = GONE
        } else {
            findViewById<RelativeLayout>(R.id.upgrade_to_premium).visibility = VISIBLE
        }
        findViewById<TextView>(R.id.upgrade_view_desc)
            .text = AppGlobals.getString(R.string.all_prompt_upgrade_two)
    }

    fun showConnected() {
        findViewById<ImageView>(R.id.ic_connected).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_fast_title)
            .setTextAppearance(context, R.style.server_region_title_selected)
    }

    fun hideConnected() {
        // INVISIBLE keeps the icon's layout space, where GONE would release it.
        findViewById<ImageView>(R.id.ic_connected).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_fast_title)
            .setTextAppearance(context, R.style.server_region_title)
    }

    /**
     * An empty code is returned unchanged, so "" stays ""; any other value is passed to
     * LanguageUtil.getCountryWithSimple.
     */
    fun translateCountry(country: String): String {
        var name = country
        if (!TextUtils.isEmpty(country)) {
            name = LanguageUtil.getCountryWithSimple(country)
        }
        return name
    }
}
