/*
 * List row for one Regions entry. bind fills the inflated locations_list_servers layout with the
 * flag, the localized country name and the region alias. It also marks the connected row, shows
 * premium badges and hands the data to the SpeedView. Every branch sets visibility both ways, so
 * calling bind again with other data leaves no stale markers.
 */
package app.lorlavo.vpn.free.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.pojo.Regions
import app.lorlavo.vpn.free.billing.VipManager

import core.lib.utils.CountryNames
import core.lib.utils.FlagUtil

class RegionItemView : RelativeLayout {
    /**
     * Set by bind, so reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRegions: Regions
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.locations_list_servers, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.locations_list_servers, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.locations_list_servers, this, true)
    }

    fun bind(data:Regions){
        this.mRegions = data
        // set flag icon
        findViewById<ImageView>(R.id.iv_country_flag).setImageDrawable(FlagUtil.getFlagDrawable(context, data.region.country));
        // set country name
        val tvCountry = findViewById<TextView>(R.id.tv_country)
        tvCountry.text = localizeCountry(data.region.country)
        // set region name
        val tvRegion = findViewById<TextView>(R.id.tv_region)
        tvRegion.text = data.region.alias

        if (data.isClickItem) {
            findViewById<ImageView>(R.id.ic_connected).visibility = View.VISIBLE;
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so text positions match
            // across rows.
            findViewById<ImageView>(R.id.ic_connected).visibility = View.INVISIBLE;
        }

        // pro
        if (data.isVipRegion) {
            // Premium regions always show the flag background, and the card appears only for users
            // who are not VIP.
            findViewById<ImageView>(R.id.iv_country_flag_bg).visibility = View.VISIBLE
            if (VipManager.isVip()) {
                findViewById<ImageView>(R.id.vip_card).visibility = View.GONE
            }else{
                findViewById<ImageView>(R.id.vip_card).visibility = View.VISIBLE
            }
        } else {
            findViewById<ImageView>(R.id.iv_country_flag_bg).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.vip_card).visibility = View.GONE
        }

        findViewById<SpeedView>(R.id.speed_view).setSpeed(data)
    }

    /**
     * Falls back to the raw country value when that value is empty or when CountryNames gives an
     * empty result.
     */
    private fun localizeCountry(country: String): String {
        var name = country
        if (!TextUtils.isEmpty(country)) {
            val loc = CountryNames.localize(country)
            if (!TextUtils.isEmpty(loc)) {
                name = loc
            }
        }
        return name
    }


}
