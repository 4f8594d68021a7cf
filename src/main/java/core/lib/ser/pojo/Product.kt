/*
 * Plain holder for one product's settings; every property initializer is overwritten by the
 * constructor, so all values come from the caller.
 */
package core.lib.ser.pojo

class Product {
    var product_id: String = ""
    var interval_month: Int = 0
    var currecy: String = ""
    var pricing: Double = 0.0
    /**
     * Typed Any with no default, so it takes whatever value is passed, and readers must check its
     * type before use.
     */
    var trial_period_days: Any
    var play_sku: String = ""
    var stripe_product: String = ""
    var stripe_plan: String = ""

    constructor(product_id: String, interval_month: Int, currecy: String, pricing: Double, trial_period_days: Any, play_sku: String, stripe_product: String, stripe_plan: String) {
        this.product_id = product_id
        this.interval_month = interval_month
        this.currecy = currecy
        this.pricing = pricing
        this.trial_period_days = trial_period_days
        this.play_sku = play_sku
        this.stripe_product = stripe_product
        this.stripe_plan = stripe_plan
    }
}
