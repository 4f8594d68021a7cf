/*
 * Keeps one shared main presenter and one login presenter for the whole process, creates each on
 * its first request, and drops both in clear().
 */
package app.lorlavo.vpn.free.main.presenter

import android.annotation.SuppressLint
import app.lorlavo.vpn.free.auth.LoginPresenter
import app.lorlavo.vpn.free.auth.ResultContract

object PresenterProvider {
    @SuppressLint("StaticFieldLeak")
    private var mainPresenter: MainPresenter? = null
    private var signPresenter: LoginPresenter? = null

    /**
     * The view is used only when no presenter exists yet, so the first call must pass a non-null
     * view; later calls ignore the argument and return the same presenter until clear().
     */
    fun getMainPresenter(view: MainContract.MainView? = null): MainPresenter {
        if (mainPresenter == null) {
            mainPresenter = MainPresenter(view!!)
        }
        return mainPresenter!!
    }

    fun getSignPresenter(callback: ResultContract.ResultCallback?): LoginPresenter {
        if (signPresenter == null) {
            signPresenter = LoginPresenter(callback!!)
        }
        return signPresenter!!
    }

    fun clear() {
        mainPresenter = null
        signPresenter = null
    }
}
