// Hand-written stand-in for the Kotlin Android Extensions synthetic views of main_btn_connect
// (inflated into ConnectView, so the receiver is a View).
package kotlinx.android.synthetic.main.main_btn_connect

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.widget.TickView

/**
 * findViewById on a View searches that view and its descendants, so these getters work from inside
 * the view holding the inflated layout, on any of its children.
 */
val View.connect_btn: TextView get() = findViewById(R.id.connect_btn)
val View.connected_btn: TextView get() = findViewById(R.id.connected_btn)
val View.connect_tips: TextView get() = findViewById(R.id.connect_tips)
val View.connected_tips: TextView get() = findViewById(R.id.connected_tips)
val View.connectting_view: FrameLayout get() = findViewById(R.id.connectting_view)
val View.connecting_outer: ImageView get() = findViewById(R.id.connecting_outer)
val View.connecting_inner: ImageView get() = findViewById(R.id.connecting_inner)
val View.connect_failed: ImageView get() = findViewById(R.id.connect_failed)
/**
 * tick_view is the app's TickView, so the layout must declare that class under this id or the cast
 * fails.
 */
val View.tick_view: TickView get() = findViewById(R.id.tick_view)
