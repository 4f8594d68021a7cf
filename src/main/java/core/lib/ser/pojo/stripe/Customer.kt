/*
 * Plain holder for one customer's profile fields, all assigned once from the constructor.
 */
package core.lib.ser.pojo.stripe

class Customer {
    var country: String = ""
    var name: String = ""
    var language: String = ""
    var customer_id: String = ""
    var email: String = ""
    var picture: String = ""
    var premium: Boolean = false

    /**
     * premium defaults to false, so a caller that leaves it out builds a customer with a false
     * premium flag.
     */
    constructor(country: String, name: String, language: String, customer_id: String, email: String, picture: String, premium: Boolean = false) {
        this.country = country
        this.name = name
        this.language = language
        this.customer_id = customer_id
        this.email = email
        this.picture = picture
        this.premium = premium
    }
}
