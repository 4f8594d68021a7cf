package app.lorlavo.vpn.free.auth

import android.content.Intent
import androidx.fragment.app.d_2

interface ResultContract {

    interface ResultCallback {
        fun onResult(success: Boolean, cancelled: Boolean)
    }

    interface ResultView {
        fun attachFragment(fragment: d_2)
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun runWhenReady(fn: () -> Unit)
        fun runOnFailure(fn: () -> Unit)
    }

}
