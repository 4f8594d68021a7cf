/*
 * Bundles one Subscription with the Customer it belongs to; neither may be null.
 */
package core.lib.ser.pojo.stripe

class SignInfo {
    var subscription: Subscription
    var user: Customer

    constructor(subscription: Subscription, user: Customer) {
        this.subscription = subscription
        this.user = user
    }
}
