/*
 * Declares the purchase views: one that shows products keyed by string and a loading state, and
 * one for card-payment progress, errors and success.
 */
package app.lorlavo.vpn.free.presenter.purchase

import core.lib.ser.pojo.Product

interface PurchaseContract {

    interface ProductView {
        fun setLoading(loading: Boolean)
        fun showProducts(list: HashMap<String, Product>)
    }

    interface CardContract {
        interface CardView {
            fun showProgress()
            fun showError(msg: String)
            fun showSuccess()
        }

    }

}
