/*
 * Wraps a Region with click and speed-test flags, its average round-trip time and a VIP flag.
 */
package app.lorlavo.vpn.free.pojo

import core.lib.subscription.Region

class Regions(
    var isFastClick: Boolean,
    var isClickItem: Boolean,
    var startSpeed: Boolean,
    var avgRtt: Long,
    var isVipRegion: Boolean,
    var region: Region
)
