/*
 * Turns a Play purchase into card-style display data: a numeric id taken from the order id and an
 * expiry in MMyy form. parseVipCardInfo runs both parsers, and the expiry is the purchase time
 * plus a plan length chosen by product id.
 */
package app.lorlavo.vpn.free.purchase

import com.hawk.android.googleplay.billing.Purchase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class VipCardInfo(var cardId: String,var validDate:String){
    companion object{
        private const val DATE_FORMAT = "MMyy"
        fun parseVipCardInfo(purchase: Purchase): VipCardInfo {
            return VipCardInfo(parseId(purchase), parseValidDate(purchase))
        }
        fun parseId(purchase: Purchase): String {
            val builder = StringBuilder()
            //go through the string
            val trimmed = purchase.orderId.trim()
            for (i in trimmed.indices) {
                val c = trimmed[i]
                if (c.isDigit()) {
                    builder.append(c)
                }
            }
            // At most the first 16 digits are kept, so an order id with 20 digits yields its first
            // 16, and one with no digits yields an empty string.
            return builder.substring(
                0,
                if (builder.length > 16) 16 else builder.length
            )
        }
        /**
         * Parses the valid date the card will expire at, in MMyy format.
         */
        fun parseValidDate(purchase: Purchase): String {
            val simpleDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.US)
            return simpleDateFormat.format(getExpireDate(purchase))
        }
        fun getExpireDate(purchase: Purchase): Date {
            val calendar: Calendar = Calendar.getInstance()
            calendar.setTimeInMillis(purchase.purchaseTime)

            // Months are added on the calendar, so 31 January plus one month lands on the last day
            // of February. Unknown product ids add one day.
            when (purchase.productId) {
                "premium_month_1" -> calendar.add(Calendar.MONTH, 1)
                "premium_month_6" -> calendar.add(Calendar.MONTH, 6)
                "premium_month_12" -> calendar.add(Calendar.MONTH, 12)
                else -> calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            return calendar.time
        }
    }

}
