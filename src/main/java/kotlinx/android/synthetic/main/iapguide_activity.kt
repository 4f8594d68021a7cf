// Hand-written stand-in for the Kotlin Android Extensions synthetic views of iapguide_activity.
package kotlinx.android.synthetic.main.iapguide_activity

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import app.lorlavo.vpn.free.R

/**
 * Getters look the view up again on each read; a layout missing one of these ids makes its getter
 * throw rather than return null.
 */
val Activity.price_dis: TextView get() = findViewById(R.id.price_dis)
val Activity.product_price: TextView get() = findViewById(R.id.product_price)
val Activity.pay_btn: TextView get() = findViewById(R.id.pay_btn)
val Activity.icon_close: ImageView get() = findViewById(R.id.icon_close)
