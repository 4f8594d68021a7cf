/*
 * Shows a server's latency indicator inside a location row: setSpeed picks a loading spinner, a
 * hidden result, a timeout label, or a millisecond reading with a coloured dot, based on the
 * Regions item's startSpeed flag and avgRtt value.
 */
package app.lorlavo.vpn.free.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.pojo.Regions
import com.lorlavo.comm.AppGlobals

class SpeedView : RelativeLayout {
    /**
     * All three constructors inflate the same indicator layout into this view.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_server_indicator, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_server_indicator, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.locations_server_indicator, this, true)
    }

    @SuppressLint("SetTextI18n")
    fun setSpeed(data: Regions) {
        // While a measurement is running, the spinner replaces the result, whatever avgRtt holds.
        if (data.startSpeed) {
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.speed_layout).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            // A value of -2 hides the result entirely, unlike other non-positive values, which
            // show the timeout text.
            if (data.avgRtt == -2L) {
                findViewById<LinearLayout>(R.id.speed_layout).visibility = View.GONE
            } else {
                // The result layout takes this view's own visibility rather than a fixed VISIBLE.
                findViewById<LinearLayout>(R.id.speed_layout).visibility = visibility
                // Thresholds: 0 or -1 shows the timeout label with the poor dot, 150 shows "150
                // ms" with the good dot, and 270 or more, such as 300, shows "300 ms" with the
                // moderate dot.
                if (data.avgRtt <= 0) {
                    findViewById<TextView>(R.id.tv_speed_result)
                        .text = AppGlobals.getString(R.string.locations_label_timeout)
                    findViewById<View>(R.id.speed_point)
                        .setBackgroundResource(R.drawable.locations_server_indicator_poor)
                } else if (data.avgRtt < 270) {
                    findViewById<TextView>(R.id.tv_speed_result)
                        .text = data.avgRtt.toString() + " ms"
                    findViewById<View>(R.id.speed_point)
                        .setBackgroundResource(R.drawable.locations_server_indicator_good)
                } else {
                    findViewById<TextView>(R.id.tv_speed_result)
                        .text = data.avgRtt.toString() + " ms"
                    findViewById<View>(R.id.speed_point)
                        .setBackgroundResource(R.drawable.locations_server_indicator_moderate)
                }
            }
        }
        if (!VipManager.isVip()) {
            data.isVipRegion
        }
    }
}
