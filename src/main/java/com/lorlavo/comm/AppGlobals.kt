package com.lorlavo.comm

import android.app.Application
import android.content.res.Resources
import android.os.Handler
import android.os.Looper

/**
 * Global access to the application and its resources.
 * Thread-safe lazy initialization for Main Handler.
 */
object AppGlobals {

    /**
     * Must be assigned before any other member is used.
     */
    @JvmStatic
    lateinit var application: Application
    val packageName: String get() = application.packageName

    fun getResources(): Resources = application.resources

    fun getString(id: Int): String {
        return getResources().getString(id)
    }

    fun runOnMainDelayed(task: () -> Unit, delayMillis: Long = 0L) {
        mainHandler.postDelayed(DelayedRunnable(task), delayMillis)
}

    /**
     * Lazy initialization is synchronized, so any thread may create the single main-looper
     * Handler.
     */
    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
}
