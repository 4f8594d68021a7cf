/*
 * Play product ids for the 1, 6 and 12 month plans, which VipCardInfo matches as literal strings.
 */
package app.lorlavo.vpn.free.purchase

object ProductID {
    const val PRODUCT_1: String = "premium_month_1"
    const val PRODUCT_2: String = "premium_month_6"
    const val PRODUCT_3: String = "premium_month_12"
}
