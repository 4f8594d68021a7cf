/*
 * Tests launch activities only through launch, so each is recorded for teardown. The helpers pump
 * Robolectric's paused main looper instead of letting it run freely, and idleUntil mixes pumping
 * with short real sleeps so background threads can finish.
 */
package app.lorlavo.vpn.free

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import core.lib.VpnState
import core.lib.backend.BackendStandIn
import core.lib.ser.pojo.Product
import core.lib.subscription.RemoteConfigHolder
import core.lib.subscription.ServerConfigCache
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Base of the app's Robolectric tests: the backend stand-in serves on 127.0.0.1 for the whole
 * class (started before Robolectric creates BaseApplication), a test begins once the app start's
 * server list fetch is done, activities a test launches are closed after it, and the app's static
 * state is reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * lateinit is set by startBackend before any test and read by subclasses' own BeforeClass
         * methods, which JUnit runs after this one.
         */
        lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStandIn().start()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()

        /**
         * Every derived id embeds id; for example, product("premium_month_12", 12, 60.0) carries
         * plan_premium_month_12, the sku_id that BypassTest expects at checkout.
         */
        fun product(id: String, months: Int, price: Double) =
            Product(id, months, "USD", price, 0, "play_$id", "prod_$id", "plan_$id")

        val products = listOf(product("premium_month_1", 1, 9.99), product("premium_month_6", 6, 42.0),
            product("premium_month_12", 12, 60.0))
    }

    private val controllers = ArrayList<ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup runs create, start, postCreate, resume and visible; the controller is kept so
        // closeActivities can tear it down.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        // Drains the work the activity posted while starting, so the caller sees a settled screen.
        idle()
        return controller.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        // Uses a wall-clock deadline because background threads run in real time while the looper
        // moves only when pumped here; the 20 ms sleep lets them progress between rounds.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            // The condition is tested after each pump and before the deadline, so a round that
            // meets it exactly at the deadline still passes.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
            Thread.sleep(20)
        }
    }

    fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // Uses the decor view's laid-out size; a width or height of zero makes createBitmap throw
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // Quality 100 has no effect on PNG, which is lossless; an earlier file with the same name
        // is overwritten.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The app start's own server list fetch is done before a test begins. */
    @Before
    fun waitForStartFetch() = idleUntil { ServerConfigCache.mode == 2 }

    @After
    fun closeActivities() {
        // Reversed so that later activities close before the ones that started them; runCatching
        // keeps one failing teardown from skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        PresenterProvider.clear()
        VpnState.currentState = 0
        ServerConfigCache.cachedConfig = null
        // mode goes back to 1 here, and the next test's waitForStartFetch waits for the new start
        // to move it to 2.
        ServerConfigCache.mode = 1
        RemoteConfigHolder.config = null
    }
}
