/*
 * Holds the product id strings for the three premium plans.
 */
package app.lorlavo.vpn.free.purchase.google

object Sku {

    const val PREMIUM_MONTH_1 = "premium_month_1"
    const val PREMIUM_MONTH_6 = "premium_month_6"
    const val PREMIUM_MONTH_12 = "premium_month_12"
}
