/*
 * Covers the main screen's pager. With no servers it stays on the connect page, item 1, with
 * swiping off and a popup showing. Once a retry through that popup loads servers, swiping is on,
 * and the tab bar and back key move between pages while swapping the tab icons. A second test
 * draws the locations page and a RoundedRelativelayout with Canvas's compatibility version forced
 * to 28 and saves a screenshot.
 */
package app.lorlavo.vpn.free.main

import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.widget.NoScrollViewPager
import app.lorlavo.vpn.free.widget.RoundedRelativelayout
import core.lib.backend.BackendStandIn
import core.lib.subscription.ServerConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen's three pages: the pager, its lock, the tab bar and back. */
class MainScreenTest : AppTest() {

    @Test
    fun pagingLockedUntilServersArriveThenTabsAndBackMoveThePages() {
        val app = RuntimeEnvironment.getApplication()
        // No stored list and an answer that decrypts to nothing: the servers do not arrive.
        ServerConfigStore(app).save("")
        backend.setServerConfigText("")
        val main = launch(LorlavoMainActivityNew::class.java)
        val pager = main.findViewById<NoScrollViewPager>(R.id.contentViewPager)
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertEquals(1, pager.currentItem)
        assertFalse(pager.scrollEnabled)

        backend.setRegions(listOf(BackendStandIn.Region(false, "us-ny", "New York", "US",
            listOf(BackendStandIn.Instance("127.0.0.1", 1194, "udp", 10)))), 3600000, 0)
        // Confirming the popup once regions are on the backend lets the servers load, which
        // unlocks swiping.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.confirmBtn).performClick()
        idleUntil { pager.scrollEnabled }

        fun icon(id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId
        main.findViewById<View>(R.id.setting_tab).performClick()
        idle()
        assertEquals(2, pager.currentItem)
        assertEquals(R.drawable.main_tab_prefs_selected, icon(R.id.setting_tab_icon))
        assertEquals(R.drawable.main_tab_mainpage, icon(R.id.connect_tab_icon))
        // Leaving the connect page while disconnected: the side page's background is hidden.
        val settingsBg = main.supportFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.contentViewPager + ":2")!!.view!!.findViewById<View>(R.id.bg_view)
        // The fragment tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>"
        // form, here the settings page at position 2.
        assertEquals(0f, settingsBg.alpha)

        // Back is consumed, returning to the connect page instead of leaving the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle()
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.main_tab_mainpage_selected, icon(R.id.connect_tab_icon))
        assertEquals(R.drawable.main_tab_prefs, icon(R.id.setting_tab_icon))
    }

    @Test
    fun roundedListAndLayoutDrawForACurrentTargetSdk() {
        // Android 9+ runs an app that targets API 28 or later with Canvas's compatibility version 28.
        val version = Canvas::class.java.getDeclaredField("sCompatibilityVersion").apply { isAccessible = true }
        // The static field is shared by every canvas in the process, so it is restored in finally
        // to keep later tests unaffected.
        val before = version.getInt(null)
        version.setInt(null, 28)
        try {
            val main = launch(LorlavoMainActivityNew::class.java)
            // Page 0 is the locations list; the rounded layout is added on top as its own 100 by
            // 100 white view.
            main.findViewById<NoScrollViewPager>(R.id.contentViewPager).setCurrentItem(0, false)
            main.addContentView(RoundedRelativelayout(main).apply { setBackgroundColor(Color.WHITE) }, ViewGroup.LayoutParams(100, 100))
            idle()
            screenshot(main, "locations-rounded")
        } finally {
            version.setInt(null, before)
        }
    }
}
