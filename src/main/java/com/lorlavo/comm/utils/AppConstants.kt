package com.lorlavo.comm.utils

import android.content.Context
import android.os.Build

object AppConstants {
    /** JVM system property that points the app at another backend (local runs and tests). */
    const val BACKEND_URL_PROPERTY = "lorlavo.backend.url"

    /** The one backend address setting: the property when set, else the production address. */
    val BASE_URL: String
        get() = System.getProperty(BACKEND_URL_PROPERTY) ?: "https://api.vpnapp.example"

    /** App token sent to the backend in the Authorization header. */
    const val TOKEN = "lorlavo-free-android"

    /** AES-128 key of the encrypted server config, shared with the backend. */
    const val CONFIG_AES_KEY = "lorlavo.cfg.k128"

    /** false: remote config and server list come over plain HTTP; true: through the Stripe client. */
    var isStripeMode = false

    var VERSION_NAME = ""
        private set
    var VERSION_CODE = 0
        private set
    var USER_AGENT = ""
        private set

    @JvmStatic
    fun init(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        VERSION_NAME = info.versionName ?: ""
        @Suppress("DEPRECATION")
        VERSION_CODE = info.versionCode
        USER_AGENT = "Lorlavo/$VERSION_NAME ($VERSION_CODE; Android ${Build.VERSION.RELEASE})"
    }
}
