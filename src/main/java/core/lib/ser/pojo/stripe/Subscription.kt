/*
 * Plain holder for one subscription record, each field assigned once from the constructor.
 */
package core.lib.ser.pojo.stripe

class Subscription {
    /**
     * start_time and expiry_time are Longs; no unit is fixed here and nothing checks that expiry
     * comes after start.
     */
    var start_time: Long = 0
    var uid: String = ""
    var amount: Int = 0
    var credential: String = ""
    var currency: String = ""
    var type: String = ""
    var sku: String = ""
    var expiry_time: Long = 0
    var order_id: String = ""

    constructor(start_time: Long, uid: String, amount: Int, credential: String, currency: String, type: String, sku: String, expiry_time: Long, order_id: String) {
        this.start_time = start_time
        this.uid = uid
        this.amount = amount
        this.credential = credential
        this.currency = currency
        this.type = type
        this.sku = sku
        this.expiry_time = expiry_time
        this.order_id = order_id
    }
}
