/*
 * Drives a first launch from start to finish under Robolectric. The class sets the backend's
 * sample data once, and a single test walks through the splash, the terms, the main screen's three
 * pages and a second splash. Each step is checked through views, ConfigClient and started intents
 * and saved as a PNG through screenshot.
 */
package app.lorlavo.vpn.free

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.activities.SplashActivity
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import app.lorlavo.vpn.free.widget.MainTabView
import core.lib.backend.BackendStandIn
import core.lib.subscription.ServerConfigCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

/**
 * The start, as the app's host runs it: BaseApplication from the manifest, the launcher activity,
 * the terms accepted with Continue, then the main screen; each screen is drawn to target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveSampleData() {
            // Runs after AppTest's startBackend, because JUnit runs a superclass's BeforeClass
            // methods first, so backend is already initialised here.
            backend.setProducts(products)
            backend.setRegions(listOf(
                BackendStandIn.Region(false, "us-ny", "New York", "US", listOf(BackendStandIn.Instance("127.0.0.1", 1194, "udp", 10))),
                BackendStandIn.Region(true, "de-fra", "Frankfurt", "DE", listOf(BackendStandIn.Instance("127.0.0.1", 443, "tcp", 20)))
            ), 3600000, 0)
        }
    }

    @Test
    fun firstStartShowsTermsThenMainScreen() {
        val splash = launch(SplashActivity::class.java)
        // idleFor advances the paused main looper's clock by three seconds, running anything
        // posted or delayed within that window.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        // The terms flag is checked before and after the Continue click to show that the click is
        // what sets it.
        assertFalse(ConfigClient.isPrivacyPolicyNew())
        val terms = splash.findViewById<TextView>(R.id.tv_privacy).text as Spanned
        assertEquals(2, terms.getSpans(0, terms.length, ClickableSpan::class.java).size)
        screenshot(splash, "splash")

        splash.findViewById<TextView>(R.id.tv_continue).performClick()
        idle()
        assertTrue(ConfigClient.isPrivacyPolicyNew())
        // nextStartedActivity removes the recorded intent, so it is read once here and reused for
        // the launch below.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LorlavoMainActivityNew::class.java.name, next.component!!.className)

        // The main screen is launched only once the config cache is filled, so it starts with a
        // config present.
        idleUntil { ServerConfigCache.cachedConfig != null }
        val main = launch(LorlavoMainActivityNew::class.java, next)
        val pager = main.findViewById<ViewPager>(R.id.contentViewPager)
        assertEquals(3, pager.adapter!!.count)
        // The pager opens on the middle of its three pages; pages 0 and 2 are shown next.
        assertEquals(1, pager.currentItem)
        assertNotNull(main.findViewById<MainTabView>(R.id.mainTab))
        screenshot(main, "main")
        pager.setCurrentItem(0, false)
        idle()
        screenshot(main, "locations")
        pager.setCurrentItem(2, false)
        idle()
        screenshot(main, "settings")

        // A second splash, with the terms now accepted, is expected to start the main screen
        // within one second, without the terms step.
        val again = launch(SplashActivity::class.java)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(LorlavoMainActivityNew::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
