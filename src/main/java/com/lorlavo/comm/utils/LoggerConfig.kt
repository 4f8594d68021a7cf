package com.lorlavo.comm.utils

import android.content.Context
import android.content.pm.ApplicationInfo

/** Whether [Logger] writes to the system log: only for a debuggable app. */
class LoggerConfig(val enabled: Boolean) {
    companion object {
        @JvmStatic
        fun create(context: Context): LoggerConfig =
            LoggerConfig(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    }
}
