/*
 * Defines the callback that receives loaded apps, or null on failure.
 */
package com.lorlavo.applist

import app.lorlavo.vpn.free.pojo.AppInfo

import java.util.LinkedHashMap

interface AppListContract {
    interface ResultCallback {
        fun onAppsLoaded(apps: LinkedHashMap<String, AppInfo>?)
    }
}
