/*
 * Receives the result of a subscription check, either a VIP flag or a failure message.
 */
package app.lorlavo.vpn.free.billing

interface VipCallback {
    fun onVipResult(isVip: Boolean)

    fun onFailure(msg: String)
}
