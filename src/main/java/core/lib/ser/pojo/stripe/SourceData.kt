/*
 * Plain holder for one payment source's fields, assigned from the constructor; Sources keeps a
 * list of these.
 */
package core.lib.ser.pojo.stripe

class SourceData {
    var country: String = ""
    var last4: String = ""
    var funding: String = ""
    /**
     * exp_month and exp_year are stored as given with no range check, so any Int is accepted.
     */
    var exp_month: Int = 0
    var exp_year: Int = 0
    var cvc_check: String = ""
    var fingerprint: String = ""
    var name: String = ""
    var id: String = ""
    var brand: String = ""
    /**
     * customer is a plain string, not a Customer object.
     */
    var customer: String = ""

    constructor(country: String, last4: String, funding: String, exp_month: Int, exp_year: Int, cvc_check: String, fingerprint: String, name: String, id: String, brand: String, customer: String) {
        this.country = country
        this.last4 = last4
        this.funding = funding
        this.exp_month = exp_month
        this.exp_year = exp_year
        this.cvc_check = cvc_check
        this.fingerprint = fingerprint
        this.name = name
        this.id = id
        this.brand = brand
        this.customer = customer
    }
}
