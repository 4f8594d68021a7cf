/*
 * Holds a notification's id, title, content, flag and icon values.
 */
package app.lorlavo.vpn.free.pojo

class NotificationInfo(
    var id: Int,
    var title: String,
    var content: String,
    var flag: Int,
    var large_icon: Int,
    var small_icon: Int
)
