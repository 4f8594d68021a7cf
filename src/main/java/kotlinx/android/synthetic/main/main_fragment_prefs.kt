// Hand-written stand-in for the Kotlin Android Extensions synthetic views of main_fragment_prefs.
package kotlinx.android.synthetic.main.main_fragment_prefs

import android.widget.TextView
import androidx.fragment.app.Fragment
import app.lorlavo.vpn.free.R

/**
 * view!! throws before onCreateView has returned a view and after the fragment's view is
 * destroyed, so read this only while the view exists.
 */
val Fragment.sigin_text: TextView get() = view!!.findViewById(R.id.sigin_text)
