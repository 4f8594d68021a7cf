/*
 * Checks the fastest connection when the only region's probe is refused. The locations page shows
 * the timeout label, the connect page ends in the error label, no region id is saved and no VPN
 * permission is requested. pingsDone is polled so the assertions run only after the probe threads
 * have ended.
 */
package app.lorlavo.vpn.free.ping

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import core.lib.backend.BackendStandIn
import core.lib.utils.PrefsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Fastest mode when the first region to report failed: the connect page shows the error. */
class RegionPingFailureTest : AppTest() {

    companion object {
        @BeforeClass
        @JvmStatic
        fun serveRegions() {
            // A closed TCP port: the connection is refused at once.
            val closedPort = ServerSocket(0).use { it.localPort }
            backend.setRegions(listOf(BackendStandIn.Region(false, "us-ny", "New York", "US",
                listOf(BackendStandIn.Instance("127.0.0.1", closedPort, "tcp", 10)))), 3600000, 0)
        }
    }

    @Test
    fun fastestConnectWithoutAnswerShowsError() {
        val main = launch(LorlavoMainActivityNew::class.java)
        main.findViewById<ViewPager>(R.id.contentViewPager).setCurrentItem(0, false)
        idleUntil { speedOf(main, "us-ny") != null && pingsDone() }
        assertEquals(main.getString(R.string.locations_label_timeout), speedOf(main, "us-ny"))

        main.findViewById<View>(R.id.connect_btn).performClick()
        idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.confirmBtn).performClick()
        idleUntil { pingsDone() }
        idle()

        assertEquals(main.getString(R.string.main_error_label), main.findViewById<TextView>(R.id.connect_tips).text.toString())
        // The empty default shows that the failed attempt stored no region.
        assertEquals("", PrefsUtils.getInstance(main).getString(PrefsUtils.CURRENT_REGION_ID, ""))
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
