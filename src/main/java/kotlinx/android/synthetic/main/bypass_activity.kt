// Hand-written stand-in for the Kotlin Android Extensions synthetic views of bypass_activity.
package kotlinx.android.synthetic.main.bypass_activity

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.R

/**
 * Each property runs findViewById on every read. Because the getter's type is non-null, an id
 * missing from the current layout makes it throw instead of returning null.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.applist: RecyclerView get() = findViewById(R.id.applist)
/**
 * toolbar and progress_bar are also declared in terms_activity's package; importing both sets by
 * name into one file makes these calls ambiguous.
 */
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
// Lives in the list header (bypass_list_header), found once the header is attached to applist.
val Activity.main_switch: SwitchCompat get() = findViewById(R.id.main_switch)
