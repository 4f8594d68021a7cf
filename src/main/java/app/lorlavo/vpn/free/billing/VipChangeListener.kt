/*
 * Single callback that VipManager invokes each time setVip runs.
 */
package app.lorlavo.vpn.free.billing

interface VipChangeListener {
    abstract fun onVipChanged(vip: Boolean)
}
