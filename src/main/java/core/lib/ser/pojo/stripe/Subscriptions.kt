/*
 * Holds a list of Subscription entries, a has_more flag and a url, all set by the constructor.
 */
package core.lib.ser.pojo.stripe

import java.util.ArrayList

class Subscriptions {
    var data: ArrayList<Subscription>
    var has_more: Boolean = false
    var url: String

    constructor(data: ArrayList<Subscription>, has_more: Boolean, url: String) {
        this.data = data
        this.has_more = has_more
        this.url = url
    }
}
