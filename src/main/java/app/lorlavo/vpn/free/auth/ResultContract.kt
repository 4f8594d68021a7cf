/*
 * Declares the sign-in contracts: a callback that reports success and subscription status, and a
 * view that hosts a fragment and runs actions only once signed in.
 */
package app.lorlavo.vpn.free.auth

import android.content.Intent
import androidx.fragment.app.Fragment

interface ResultContract {

    interface ResultCallback {
        fun onResult(success: Boolean, subscribed: Boolean)
    }

    interface ResultView {
        fun attachFragment(fragment: Fragment)
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun runWhenSignedIn(fn: () -> Unit)
        fun logOut(fn: () -> Unit)
    }

}
