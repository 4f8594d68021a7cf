package com.lorlavo.comm

import android.app.Application

/** Top-level shortcuts to [AppGlobals]. */
val application: Application get() = AppGlobals.application

fun getString(id: Int): String = AppGlobals.application.getString(id)
