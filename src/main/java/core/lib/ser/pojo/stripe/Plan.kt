/*
 * Plain holder for one plan's billing fields, each assigned once from the constructor's eleven
 * arguments in the order they are declared.
 */
package core.lib.ser.pojo.stripe

class Plan {
    var interval_count: Int = 0
    /**
     * amount is a bare Int kept apart from currency, and nothing here converts or checks either
     * value.
     */
    var amount: Int = 0
    var product: String = ""
    /**
     * livemode is held as a String, not a Boolean like active.
     */
    var livemode: String = ""
    var active: Boolean = false
    var billing_scheme: String = ""
    var usage_type: String = ""
    var nickname: String = ""
    var currency: String = ""
    var interval: String = ""
    var id: String = ""

    constructor(interval_count: Int, amount: Int, product: String, livemode: String, active: Boolean, billing_scheme: String, usage_type: String, nickname: String, currency: String, interval: String, id: String) {
        this.interval_count = interval_count
        this.amount = amount
        this.product = product
        this.livemode = livemode
        this.active = active
        this.billing_scheme = billing_scheme
        this.usage_type = usage_type
        this.nickname = nickname
        this.currency = currency
        this.interval = interval
        this.id = id
    }
}
