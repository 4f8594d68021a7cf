package com.lorlavo.comm.utils

import android.util.Log

/** Writes to android.util.Log when [config] allows it; silent while no config is set. */
object Logger {
    private const val TAG = "Logger"

    @JvmField
    var config: LoggerConfig? = null

    private val enabled: Boolean get() = config?.enabled == true

    @JvmStatic
    fun log(msg: String?) = log(TAG, msg)

    @JvmStatic
    fun log(tag: String, msg: String?) = d(tag, msg)

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (enabled) Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (enabled) Log.e(tag, msg.toString())
    }
}
