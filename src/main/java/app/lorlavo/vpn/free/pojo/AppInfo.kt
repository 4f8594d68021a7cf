/*
 * Describes an installed app with its names, icon, system flag and selection state.
 */
package app.lorlavo.vpn.free.pojo

import android.graphics.drawable.Drawable

class AppInfo(
    var className: String,
    var packageName: String,
    var appName: String,
    var icon: Drawable,
    var isSystemApp: Boolean,
    var isSelected: Boolean
) {
    /**
     * Two entries are equal when their package names match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        return this.packageName == (other as AppInfo).packageName
    }
}
