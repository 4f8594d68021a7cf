package com.lorlavo.applist

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.UserHandle
import android.os.UserManager
import android.text.TextUtils

import app.lorlavo.vpn.free.pojo.AppInfo

import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Loads the list of launchable apps across all user profiles.
 */
class AppListLoader(val mView: AppListContract.ResultCallback) {
    /**
     * Must be set through setContext before loadApps; otherwise the worker's access throws and the
     * view receives null.
     */
    private lateinit var mContext: Context

    fun setContext(context: Context) {
        // Holding only the application context keeps no Activity alive.
        mContext = context.applicationContext
    }

    /**
     * Loads the launchable apps on a background thread and delivers them,
     * keyed by class name, to the view on the main thread. On a
     * RuntimeException the view receives null.
     */
    fun loadApps(data: Boolean, pm: PackageManager) {
        Thread {
            try {
                val launchableApps = queryLaunchableApps(mContext)
                val apps = LinkedHashMap<String, AppInfo>()

                // A class name seen again, such as in another profile, replaces the earlier entry
                // but keeps its first position.
                for(app in launchableApps) {
                    apps[app.className] = app
                }
                // Posting keeps the callback on the main thread, so the view may touch UI.
                AppGlobals.mainHandler.post {
                    mView.onAppsLoaded(apps)
                }
            } catch (e: RuntimeException) {
                AppGlobals.mainHandler.post {
                    mView.onAppsLoaded(null)
                }
            }
        }.start()
    }


    /**
     * Builds the list of launchable activities of every user profile,
     * skipping this app and apps without a label, sorted by name.
     *
     * @param context - any context; its application context is used
     * @return the apps found, sorted by the first letter of their name
     */
    fun queryLaunchableApps(context: Context): ArrayList<AppInfo> {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        var userProfiles: List<UserHandle>? = userManager.userProfiles
        if (userProfiles == null) {
            // A null profile list is treated as no profiles, which yields an empty result.
            userProfiles = emptyList<UserHandle>()
        }
        val appInfos = ArrayList<AppInfo>()


        for (userHandle in userProfiles) {

            val availableActivities = launcherApps.getActivityList(null, userHandle)
            if (availableActivities != null && !availableActivities.isEmpty()) {
                for (app in availableActivities) {

                    val componentName = app.componentName
                    // An app removed since the launcher query is left out.
                    val appInfo = try {
                        pm.getApplicationInfo(componentName.packageName, 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        continue
                    }

                    // Skip this app itself
                    if (componentName.packageName == context.packageName ||
                            componentName.packageName == "app.lorlavo.vpn.free") {
                        continue
                    }
                    var label = ""
                    try {
                        label = pm.getApplicationLabel(appInfo).toString()
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                    if (TextUtils.isEmpty(label)) {

                        continue
                    }
                    var isSystem = false
                    if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM > 0) {
                        isSystem = true
                    }
                    if (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP > 0) {
                        isSystem = true
                    }

                    Logger.log("componentName.className = ${componentName.className}")
                    // Icon density 0 requests the default density.
                    appInfos.add(AppInfo(componentName.className, componentName.packageName, label, app.getIcon(0), isSystem, true))
                }
            }
        }
        // The sort is stable, so apps sharing an initial keep their profile and launcher order.
        sortApps(appInfos)
        return appInfos
    }

    internal class AppNameComparator : Comparator<AppInfo> {
        override fun compare(info0: AppInfo, info1: AppInfo): Int {
            return compareApps(info0, info1)
        }

        /**
         * Orders by the first character only; an empty name on either side yields -1.
         */
        fun compareApps(info0: AppInfo, info1: AppInfo): Int {

            return if (info0.appName.length > 0 && info1.appName.length > 0)
                compareInitials(info0.appName[0], info1.appName[0])
            else
                -1
        }

        // We need to make sure we are case insensitive for sorting reasons!
        private fun compareInitials(left: Char, right: Char): Int {
            var leftChar = left
            var rightChar = right
            // Codes 97 and above drop by 32, so 'b' (98) becomes 'B' (66) and 'B' against 'b'
            // compares equal.
            if (leftChar.toInt() >= 97)
                leftChar = (leftChar.toInt() - ('a' - 'A')).toChar()
            if (rightChar.toInt() >= 97)
                rightChar = (rightChar.toInt() - ('a' - 'A')).toChar()
            return leftChar.toInt() - rightChar.toInt()
        }
    }


    private fun sortApps(sortedApps: MutableList<AppInfo>) {
        try {
            // A failing sort is only printed, and the list is still returned.
            java.util.Collections.sort(sortedApps, AppNameComparator())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
