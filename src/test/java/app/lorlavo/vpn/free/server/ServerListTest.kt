/*
 * Checks how the app loads and shows its server list. The remote config and the server config are
 * fetched at app start. The cache serves the config without the network until it is older than its
 * max age. Also covered are the parser's test port, the main screen's error dialog and retry when
 * the config is unusable, and the update dialog's version check. serve() sets the backend's
 * answers before the class and again after each test, so a test may change them freely. refresh
 * and popup turn callbacks and popups into values by idling until they appear.
 */
package app.lorlavo.vpn.free.server

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.AppTest
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.adapter.LoadingListAdapter
import app.lorlavo.vpn.free.adapter.ServerListAdapter
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.widget.ConfirmPopupWindow
import app.lorlavo.vpn.free.widget.RegionItemView
import app.lorlavo.vpn.free.widget.ServerHeaderView
import core.lib.backend.BackendStandIn
import core.lib.ser.pojo.Version
import core.lib.subscription.LoadCallback
import core.lib.subscription.RemoteConfigHolder
import core.lib.subscription.ServerConfig
import core.lib.subscription.ServerConfigCache
import core.lib.subscription.ServerConfigParser
import core.lib.subscription.ServerConfigStore
import core.lib.subscription.ServerConfigUpdateCallback
import core.lib.utils.PrefsUtils
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The server list: remote config and encrypted server config at start, its cache, the locations page. */
class ServerListTest : AppTest() {

    companion object {
        /**
         * One hour in milliseconds, served as the config's max age.
         */
        const val HOUR = 3600000L
        /**
         * New York is free and Frankfurt premium, so only the second row shows the VIP badge.
         */
        val regions = listOf(
            BackendStandIn.Region(false, "us-ny", "New York", "US", listOf(BackendStandIn.Instance("127.0.0.1", 1194, "udp", 10))),
            BackendStandIn.Region(true, "de-fra", "Frankfurt", "DE", listOf(BackendStandIn.Instance("127.0.0.1", 443, "tcp", 20))))

        /** What every test's app start fetches: two regions, one premium; products; version 1 (installed). */
        @BeforeClass
        @JvmStatic
        fun serve() {
            backend.setProducts(products)
            backend.setVersion(Version(1, "https://example.org/app"))
            backend.setRegions(regions, HOUR, 0)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Re-serving the defaults undoes any setRegions, setVersion or setServerConfigText a test
     * made.
     */
    @After
    fun restore() = serve()

    /** Waits for the app start's own fetches (BaseApplication), so none lands in a test. */
    @Before
    fun started() = idleUntil { ServerConfigCache.cachedConfig != null && RemoteConfigHolder.config != null }

    private fun refresh(): ServerConfig? {
        // The array wraps the answer, so a null config can be told apart from no answer yet.
        var result: Array<ServerConfig?>? = null
        ServerConfigCache.refreshWithCallback(object : LoadCallback {
            override fun onLoaded(serverConfig: ServerConfig?) { result = arrayOf(serverConfig) }
            // A failure is not recorded; the wait ends only on onLoaded.
            override fun onFailed() {}
        })
        idleUntil { result != null }
        return result!![0]
    }

    /** The newest popup once it shows and is not [previous]. */
    private fun popup(previous: PopupWindow? = null): ConfirmPopupWindow {
        // Comparing with previous skips a dialog already seen, so a retry's new popup is awaited
        // rather than the old one.
        idleUntil { shadowOf(app).latestPopupWindow.let { it != null && it != previous && it.isShowing } }
        return shadowOf(app).latestPopupWindow as ConfirmPopupWindow
    }

    private fun ConfirmPopupWindow.title() = findViewById<TextView>(R.id.titleView).text.toString()

    @Test
    fun startListsRegionsUnderFastestHeader() {
        // The product ids served at start become the keys of the config's products map.
        assertEquals(products.map { it.product_id }.toSet(), RemoteConfigHolder.config!!.products.keys)
        val list = launch(LorlavoMainActivityNew::class.java).findViewById<RecyclerView>(R.id.list_view)
        // The fastest-server header plus the two region rows.
        idleUntil { list.childCount == 3 }
        assertTrue(list.getChildAt(0) is ServerHeaderView)
        val rows = listOf(list.getChildAt(1) as RegionItemView, list.getChildAt(2) as RegionItemView)
        fun texts(id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }
        // The country codes US and DE are shown as full country names.
        assertEquals(listOf("United States", "Germany"), texts(R.id.tv_country))
        assertEquals(listOf("New York", "Frankfurt"), texts(R.id.tv_region))
        assertEquals(listOf(View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.vip_card).visibility })
    }

    @Test
    fun freshCacheIsReadWithoutNetworkStaleOneIsRefetched() {
        // Only New York is served now, yet the fresh cache still gives both regions.
        backend.setRegions(regions.take(1), HOUR, 0)
        val fresh = refresh()!!
        assertTrue(fresh.isLocalType)
        assertEquals(listOf("us-ny", "de-fra"), fresh.servers.map { it.region_id })

        // One millisecond past the max age makes the cache stale, so the next refresh goes to the
        // network and gets the single region.
        PrefsUtils.getInstance(app).lastUpdateTime = System.currentTimeMillis() - HOUR - 1
        val stale = refresh()!!
        assertTrue(stale.isNetType)
        assertEquals(listOf("us-ny"), stale.servers.map { it.region_id })

        // A fresh but truncated cache file falls through to the network, on a refresh and on a first load.
        ServerConfigStore(app).save("""{"max_age":3600000,"test_p""")
        assertTrue(refresh()!!.isNetType)
        // Saved again since the refresh above may have replaced the stored text.
        ServerConfigStore(app).save("""{"max_age":3600000,"test_p""")
        // Clearing the in-memory config makes loadConfig start from the stored file, as on a first
        // load.
        ServerConfigCache.cachedConfig = null
        var loaded: ServerConfig? = null
        // Both callbacks record the config, so the test passes whichever one delivers it.
        ServerConfigCache.loadConfig(object : ServerConfigUpdateCallback {
            override fun onConfig(serverConfig: ServerConfig?) { loaded = serverConfig }
            override fun onLoaded(serverConfig: ServerConfig?) { loaded = serverConfig }
            override fun onFailed() {}
        })
        idleUntil { loaded != null }
        assertTrue(loaded!!.isNetType)
    }

    @Test
    fun badAnswerLeavesNoConfigAndErrorDialogFetchesAgain() {
        ServerConfigStore(app).save("")   // nothing stored, as on a first start
        ServerConfigCache.cachedConfig = null
        backend.setServerConfigText("")   // decrypts to nothing
        val main = launch(LorlavoMainActivityNew::class.java)
        val list = main.findViewById<RecyclerView>(R.id.list_view)
        val first = popup()
        assertEquals(main.getString(R.string.dialog_error_configs_title), first.title())
        // The list keeps its loading adapter while no config exists.
        assertTrue(list.adapter is LoadingListAdapter)
        assertNull(ServerConfigCache.cachedConfig)

        backend.setServerConfigText("""{"max_age":1}""")   // no test_port, no servers
        // Confirming the error dialog fetches again; this answer also fails, so a second error
        // dialog follows.
        first.findViewById<View>(R.id.confirmBtn).performClick()
        val second = popup(first)
        assertEquals(main.getString(R.string.dialog_error_configs_title), second.title())
        assertNull(ServerConfigCache.cachedConfig)

        backend.setRegions(regions, HOUR, 0)
        // With regions served again, this confirm loads them and the list switches to the server
        // adapter.
        second.findViewById<View>(R.id.confirmBtn).performClick()
        idleUntil { list.adapter is ServerListAdapter }
        // Three items: the header and the two regions.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun positiveTestPortOverridesEveryInstancePort() {
        // format fills %d with the test port under test.
        val json = """{"max_age":1,"test_port":%d,"servers":[{"premium":false,"region_id":"r","alias":"a","country":"US",
            "instances":[{"ip":"10.0.0.1","port":1194,"protocol":"udp","load":1},{"ip":"10.0.0.2","port":443,"protocol":"tcp","load":1}]}]}"""
        fun testPorts(testPort: Int) = ServerConfigParser().parseConfig(json.format(testPort))!!.servers[0].instances.map { it.testPort }
        // A positive test_port replaces both instances' test ports.
        assertEquals(listOf(8443, 8443), testPorts(8443))
        // Zero leaves each instance's own port, 1194 and 443.
        assertEquals(listOf(1194, 443), testPorts(0))
    }

    @Test
    fun updateDialogShowsOnlyWhenRemoteVersionIsAboveInstalled() {
        launch(LorlavoMainActivityNew::class.java)   // remote 1, installed 1
        // Equal versions show no popup at all.
        assertNull(shadowOf(app).latestPopupWindow)

        // Cleared so the next main screen does not reuse a presenter from the first launch.
        PresenterProvider.clear()
        backend.setVersion(Version(2, "https://example.org/app"))
        RemoteConfigHolder.config = null
        RemoteConfigHolder.refresh(app)
        // Clearing, refreshing and waiting loads version 2 into the holder before the second
        // screen starts.
        idleUntil { RemoteConfigHolder.config != null }
        val main = launch(LorlavoMainActivityNew::class.java)
        // Never dismissed: its dismissal exits the process.
        assertEquals(main.getString(R.string.dialog_update_title), popup().title())
    }
}
