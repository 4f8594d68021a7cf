/*
 * Pairs a string-keyed map of Product entries with a Version that may be null.
 */
package core.lib.ser.pojo

import java.util.HashMap

class RemoteConfig {
    var products: HashMap<String, Product>
    var version: Version?

    constructor(products: HashMap<String, Product>, version: Version?) {
        this.products = products
        this.version = version
    }
}
