package app.lorlavo.vpn.free.auth

import android.content.Intent
import androidx.fragment.app.Fragment

interface ResultContract {

    interface ResultCallback {
        fun onResult(success: Boolean, cancelled: Boolean)
    }

    interface ResultView {
        fun attachFragment(fragment: Fragment)
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun runWhenReady(fn: () -> Unit)
        fun runOnFailure(fn: () -> Unit)
    }

}
