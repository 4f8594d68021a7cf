/*
 * Sets up three regions, each served by its own Responder: a premium UDP one, a free TCP one that
 * answers after 400 ms, and a free UDP one that answers at once. The free user's locations page
 * shows milliseconds for both free regions. Fastest mode then connects us-ny, whose answer arrives
 * first, while the premium responder never receives a probe and its row shows no result. The
 * responders are closed once the class is done.
 */
package app.lorlavo.vpn.free.ping

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import core.lib.backend.BackendStandIn
import core.lib.utils.PrefsUtils
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TCP and UDP servers measured, premium regions skipped for a free user, fastest mode connecting the first to answer. */
class RegionPingRulesTest : AppTest() {

    companion object {
        val premium = Responder()
        val slowTcp = Responder(delayMs = 400)
        val fastUdp = Responder()

        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            backend.setRegions(listOf(
                BackendStandIn.Region(true, "de-fra", "Frankfurt", "DE", listOf(premium.instance("udp"))),
                BackendStandIn.Region(false, "jp-tyo", "Tokyo", "JP", listOf(slowTcp.instance("tcp"))),
                BackendStandIn.Region(false, "us-ny", "New York", "US", listOf(fastUdp.instance("udp")))
            ), 3600000, 0)
        }

        @AfterClass
        @JvmStatic
        fun closeResponders() { premium.close(); slowTcp.close(); fastUdp.close() }
    }

    @Test
    fun freeUserFastestConnectTakesFirstAnswer() {
        val main = launch(LorlavoMainActivityNew::class.java)
        main.findViewById<ViewPager>(R.id.contentViewPager).setCurrentItem(0, false)
        idleUntil { speedOf(main, "jp-tyo") != null && speedOf(main, "us-ny") != null && pingsDone() }
        assertTrue(speedOf(main, "jp-tyo")!!.matches(Regex("\\d+ ms")))
        assertTrue(speedOf(main, "us-ny")!!.matches(Regex("\\d+ ms")))

        // No region saved: fastest mode. Connect, then continue past the free user's notice.
        main.findViewById<View>(R.id.connect_btn).performClick()
        idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.confirmBtn).performClick()
        // The fastest mode's probes must finish before the saved region is read.
        idleUntil { pingsDone() }
        idle()

        assertEquals("us-ny", PrefsUtils.getInstance(main).getString(PrefsUtils.CURRENT_REGION_ID, ""))
        // Exactly one permission request, code 70, follows the choice; the second read of the
        // consumed queue is null.
        assertEquals(70, shadowOf(main).nextStartedActivityForResult.requestCode)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertTrue(speedOf(main, "jp-tyo")!!.matches(Regex("\\d+ ms")))
        // received counts every datagram or read, so zero means the premium region was never
        // probed.
        assertEquals(0, premium.received.get())
        assertNull(speedOf(main, "de-fra"))
    }
}
