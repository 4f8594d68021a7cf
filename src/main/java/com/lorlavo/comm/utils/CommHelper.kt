package com.lorlavo.comm.utils

import android.app.Activity

/** Holds the activity it was created for. */
class CommHelper private constructor(val activity: Activity) {
    companion object {
        @JvmStatic
        fun create(activity: Activity): CommHelper = CommHelper(activity)
    }
}
