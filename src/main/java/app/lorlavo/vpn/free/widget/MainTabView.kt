/*
 * Bottom tab bar that links three tabs to the pages of a ViewPager. Tapping a tab moves the pager
 * to page 0, 1 or 2. Any page change, by tap or swipe, swaps the tab icons so the current page's
 * icon is the selected one. Taps do nothing until setViewPager is called, and the enabled flag
 * lets the owner ignore taps without blocking swipes.
 */
package app.lorlavo.vpn.free.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import app.lorlavo.vpn.free.R

class MainTabView: LinearLayout, View.OnClickListener, ViewPager.OnPageChangeListener {
    private var viewPager: ViewPager? = null
    /**
     * This is separate from View's own enabled state. Clearing it through setEnable leaves the
     * tabs looking clickable but makes onClick do nothing.
     */
    private var enabled = false

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.main_tab, this, true)
        findViewById<RelativeLayout>(R.id.server_list_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.connect_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_tab).setOnClickListener(this)
        enabled = true
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.main_tab, this, true)
        findViewById<RelativeLayout>(R.id.server_list_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.connect_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_tab).setOnClickListener(this)
        enabled = true
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.main_tab, this, true)
        findViewById<RelativeLayout>(R.id.server_list_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.connect_tab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.setting_tab).setOnClickListener(this)
        enabled = true
    }




    fun setEnable(enable: Boolean) {
        this.enabled = enable
    }

    fun setViewPager(pager: ViewPager) {
        viewPager = pager
        // Registering the listener does not report the page already on screen, so the icons keep
        // their layout state until the first page change.
        pager.addOnPageChangeListener(this)
    }

    override fun onClick(view: View?) {
        // Taps are dropped while no pager is set or while taps are disabled.
        if (viewPager != null && enabled) {
            // Views are matched by identity against the inflated tab containers. Tapping the page
            // that is already current does not trigger onPageSelected, so the icons stay as they
            // are.
            if (view == findViewById<View>(R.id.server_list_tab)) {
                viewPager!!.currentItem = 0
            } else if (view == findViewById<View>(R.id.connect_tab)) {
                viewPager!!.currentItem = 1
            } else if (view == findViewById<View>(R.id.setting_tab)) {
                viewPager!!.currentItem = 2
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Exactly one icon gets its selected drawable. Positions other than 0, 1 and 2 leave all icons
     * unchanged; a fourth page, for example, would keep the previous tab highlighted.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                findViewById<ImageView>(R.id.server_list_tab_icon).setImageResource(R.drawable.main_tab_locations_selected)
                findViewById<ImageView>(R.id.connect_tab_icon).setImageResource(R.drawable.main_tab_mainpage)
                findViewById<ImageView>(R.id.setting_tab_icon).setImageResource(R.drawable.main_tab_prefs)
            }
            1 -> {
                findViewById<ImageView>(R.id.server_list_tab_icon).setImageResource(R.drawable.main_tab_locations)
                findViewById<ImageView>(R.id.connect_tab_icon).setImageResource(R.drawable.main_tab_mainpage_selected)
                findViewById<ImageView>(R.id.setting_tab_icon).setImageResource(R.drawable.main_tab_prefs)
            }
            2 -> {
                findViewById<ImageView>(R.id.server_list_tab_icon).setImageResource(R.drawable.main_tab_locations)
                findViewById<ImageView>(R.id.connect_tab_icon).setImageResource(R.drawable.main_tab_mainpage)
                findViewById<ImageView>(R.id.setting_tab_icon).setImageResource(R.drawable.main_tab_prefs_selected)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
