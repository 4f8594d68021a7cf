// Hand-written stand-in for the Kotlin Android Extensions synthetic views of main_activity.
package kotlinx.android.synthetic.main.main_activity

import android.app.Activity
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.widget.MainTabView
import app.lorlavo.vpn.free.widget.NoScrollViewPager

/**
 * Both are the app's own widget classes, so the layout must declare these exact types under these
 * ids or the getter's cast fails.
 */
val Activity.contentViewPager: NoScrollViewPager get() = findViewById(R.id.contentViewPager)
val Activity.mainTab: MainTabView get() = findViewById(R.id.mainTab)
