package com.lorlavo.comm.utils

object LogUtils {
    @JvmStatic
    fun log(msg: String?) = Logger.log(msg)
}
