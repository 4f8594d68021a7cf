/*
 * Holds a parsed server list, its cache lifetime and a tag recording where it came from. The tag
 * starts as the memory type until a loader calls one of the setters. isValid compares the time
 * since the last stored update with this config's maxAge, both in milliseconds.
 */
package core.lib.subscription

import com.lorlavo.comm.AppGlobals
import core.lib.utils.PrefsUtils

class ServerConfig(var maxAge: Long, var servers: List<Region>) {

    private var type: Int = 0
    val isNetType: Boolean get() = type == TYPE_NET
    val isLocalType: Boolean get() = type == TYPE_LOCAL
    val isFirebaseType: Boolean get() = type == TYPE_FIREBASE
    val isMemoryType: Boolean get() = type == TYPE_MEMORY

    val isValid: Boolean
        get() {
            val prefsUtils = PrefsUtils.getInstance(AppGlobals.application)
            // Example: lastUpdateTime 10 minutes ago and maxAge of one hour gives 600000 <
            // 3600000, so the config is valid.
            val duration = System.currentTimeMillis() - prefsUtils.lastUpdateTime
            return duration < maxAge
        }

    fun setLocalType() {
        this.type = TYPE_LOCAL
    }

    fun setNetType() {
        this.type = TYPE_NET
    }

    fun setFirebaseType() {
        this.type = TYPE_FIREBASE
    }

    fun setMemoryType() {
        this.type = TYPE_MEMORY
    }

    companion object {

        private val TYPE_MEMORY = 0
        private val TYPE_LOCAL = 1
        private val TYPE_FIREBASE = 2
        private val TYPE_NET = 3
    }
}
