/*
 * Signs a user in with Google or Facebook, turns the provider's token into a Firebase credential,
 * then asks StripeSubscriptionService for the account's SignInfo and reports whether it holds a
 * subscription. attachFragment or initClients must run first, because they set the context and the
 * clients that every later step dereferences. runWhenSignedIn opens the sign-in popup when
 * VipManager has no user. Google results come back through onActivityResult and Facebook results
 * through callbackManager, so the host must forward its activity results here. Each outcome
 * updates VipManager, posts a StateHolder on EventBus and calls mView.onResult(signedIn,
 * subscribed). A login without a subscription then resumes the saved pendingBlock.
 */
package app.lorlavo.vpn.free.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.StateHolder
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.LoadingPop
import app.lorlavo.vpn.free.widget.popupwindow.SignInPop
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow

import common.task.executor.TaskExecutor

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger

import core.lib.subscription.StripeSubscriptionService
import core.lib.ser.pojo.stripe.SignInfo
import core.lib.utils.PrefsUtils

import org.greenrobot.eventbus.EventBus

/**
 * Reports every finished attempt to mView as a pair: (true, true) for a login with a subscription,
 * (true, false) for a login without one, and (false, false) for any failure.
 */
class LoginPresenter(val mView: ResultContract.ResultCallback) : ResultContract.ResultView {
    /**
     * Tags the Google sign-in intent so onActivityResult can tell its result apart; any other
     * request code is handed to the Facebook callbackManager.
     */
    private val requestCode = 9001
    private val tag = "FirebaseAuthGoogleActivity"

    /**
     * These three stay null until initClients runs, and the later `!!` uses throw if it has not.
     */
    private var signInClient: GoogleSignInClient? = null
    private var firebaseAuth: FirebaseAuth? = null
    private var callbackManager: CallbackManager? = null
    /**
     * Assigned only in the sign-in popup's dismiss listener; every later dismiss() call relies on
     * that assignment having happened.
     */
    private lateinit var loadingView: LoadingPop

    /**
     * Cast to Activity when starting Google sign-in without a fragment and when attaching Firebase
     * completion listeners, so it must be an Activity in those cases.
     */
    private lateinit var context: Context
    /**
     * Lets callbacks post toasts, popup changes and result reporting onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Run once the user has signed in without a subscription
    private var pendingBlock: (() -> Unit)? = null
    /**
     * When set, the Google intent is started from this fragment and the Facebook button is bound
     * to it, so results arrive through the fragment's onActivityResult.
     */
    private var fragment: Fragment?= null
    override fun attachFragment(fragment: Fragment) {
        this.fragment = fragment
        // Throws if the fragment is not attached to a context yet.
        initClients(fragment.context!!)
    }

    fun initClients(context: Context) {
        this.context = context
        // Asks Google for an ID token for the web client ID; firebaseAuthWithGoogle later passes
        // that token to GoogleAuthProvider.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        signInClient = GoogleSignIn.getClient(context, gso)
        callbackManager = CallbackManager.Factory.create()
        firebaseAuth = FirebaseAuth.getInstance()
    }


    /**
     * VipManager.getUser() being non-null counts as signed in, and then the block runs at once.
     * Otherwise the block is stored, overwriting any earlier one, and the popup is shown.
     */
    override fun runWhenSignedIn(block: () -> Unit) {
        val signedIn = VipManager.getUser() != null
        if (signedIn) {
            block()
        } else {
            pendingBlock = block
            showSignInPopup()
        }
    }

    /**
     * Signs out of Facebook and Firebase and clears the VIP flag before broadcasting
     * StateHolder(false), then runs block synchronously.
     */
    override fun logOut(block: () -> Unit) {
        LoginManager.getInstance().logOut()
        FirebaseAuth.getInstance().signOut()
        VipManager.setVip(false)
        EventBus.getDefault().post(StateHolder(false))
        block()
    }

    private fun showSignInPopup() {
        // A new popup is built on every call, so its listeners and Facebook binding are set up
        // fresh each time.
        val signInPopup = SignInPop(context)
        signInPopup.setOnItemClickListener(object : SignInPop.OnItemClickListener{
            override fun onItemClick(view: View) {
                signInPopup.dismiss()
                signInPopup.setOnDismissListener(object : BasePopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        // The loading popup appears only after the sign-in popup is dismissed.
                        // Only the google_login id starts anything; any other clicked id leaves
                        // the loading popup showing.
                        loadingView = LoadingPop(context)
                        loadingView.showPopupWindow()
                        when (view.id) {
                            R.id.google_login -> launchGoogleSignIn()
                        }
                    }
                })
            }
        })

        // The Facebook button is wired through its own callbacks, not through the item click
        // listener above.
        val facebookButton: LoginButton = signInPopup.facebookButton
        bindFacebookButton(facebookButton)
        signInPopup.showPopupWindow()
    }

    private fun launchGoogleSignIn() {
        val signInIntent = signInClient!!.signInIntent
        // let returns the Unit result of startActivityForResult, which is non-null. The Activity
        // fallback therefore runs only when fragment is null.
        fragment?.let {
            fragment?.startActivityForResult(signInIntent, requestCode)
        }?: (context as Activity).startActivityForResult(signInIntent, requestCode)
    }

    private fun bindFacebookButton(facebookButton: LoginButton) {
        fragment?.let {
            facebookButton.setFragment(it)
        }
        // Requests the email and public_profile read permissions. Results reach the callback below
        // only after onActivityResult forwards them to callbackManager.
        facebookButton.setReadPermissions("email", "public_profile")
        facebookButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                handleFacebookToken(loginResult.accessToken)
            }

            // Cancel and error are handled the same way: a generic error toast, then the loading
            // popup is dismissed.
            override fun onCancel() {
                ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                loadingView.dismiss()
            }

            override fun onError(error: FacebookException) {
                ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                loadingView.dismiss()
            }
        })
    }

    @SuppressLint("LongLogTag")
    private fun handleFacebookToken(token: AccessToken) {
        TaskExecutor.getInstance().execute {
            val credential = FacebookAuthProvider.getCredential(token.token)
            val authResult = firebaseAuth!!.signInWithCredential(credential)
            authResult.addOnCompleteListener(context as Activity){
                if (it.isSuccessful) {
                    // Runs only after Firebase accepts the credential. It asks the subscription
                    // service for this user's SignInfo.
                    StripeSubscriptionService.loginUser(object : StripeSubscriptionService.ResultListener<SignInfo>{
                        override fun onSuccess(t: SignInfo?) {
                            mainHandler.post{
                                loadingView.dismiss()
                                // The free-login toast is shown on every successful login; a
                                // subscribed login adds a second toast.
                                ToastHelper.makeToast(context,
                                    AppGlobals.getString(R.string.login_toast_success_free),
                                    Toast.LENGTH_LONG
                                ).show()
                                // With a null SignInfo or a null subscription, the user is treated
                                // as signed in without VIP. With a subscription, VIP is set and
                                // its expiry_time is stored under PrefsUtils.EXPIRY_TIME.
                                if (t != null) {
                                    if (t.subscription != null) {
                                        Logger.log("login checkIsVip success signedIn = true")
                                        ToastHelper.makeToast(context,
                                            AppGlobals.getString(R.string.login_toast_success_prime),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        VipManager.setVip(true)
                                        EventBus.getDefault().post(StateHolder(true))
                                        PrefsUtils.getInstance(context).put(PrefsUtils.EXPIRY_TIME, t.subscription.expiry_time)
                                        mView.onResult(true, true)
                                    } else {
                                        mView.onResult(true, false)
                                        VipManager.setVip(false)
                                        EventBus.getDefault().post(StateHolder(false))
                                        // Only a login without a subscription resumes the block
                                        // saved by runWhenSignedIn. A subscribed login reports
                                        // onResult(true, true) and does not run it.
                                        pendingBlock?.invoke()
                                    }
                                } else {
                                    mView.onResult(true, false)
                                    VipManager.setVip(false)
                                    EventBus.getDefault().post(StateHolder(false))
                                    pendingBlock?.invoke()
                                }

                            }
                        }

                        // A subscription-service failure signs out of both Facebook and Firebase,
                        // so no half-finished login stays active.
                        override fun onFailed(message: String) {
                            mainHandler.post{
                                loadingView.dismiss()
                                mView.onResult(false, false)
                                ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                                LoginManager.getInstance().logOut()
                                FirebaseAuth.getInstance().signOut()
                            }
                        }

                    })
                } else {
                    // Runs directly on the completion listener, before the posted toast and
                    // sign-out.
                    mView.onResult(false, false)
                    // If sign in fails, display a message to the user.
                    val exception = it.exception
                    // An account registered with another provider gets Firebase's own message as
                    // an extra toast, on top of the generic error toast.
                    if (exception is com.google.firebase.auth.FirebaseAuthException && exception.errorCode == "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") {
                        ToastHelper.makeToast(context, exception.message!!, Toast.LENGTH_LONG).show()
                    }
                    mainHandler.post{
                        loadingView.dismiss()
                        ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                        LoginManager.getInstance().logOut()
                        FirebaseAuth.getInstance().signOut()
                    }
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Throws if the Google account has a null id.
        Log.d(tag, "firebaseAuthWithGoogle:" + acct.id!!)
        TaskExecutor.getInstance().execute {
            // The second argument, an access token, is passed as null; only the ID token is used.
            val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
            val authResult = firebaseAuth!!.signInWithCredential(credential)
            authResult.addOnCompleteListener(context as Activity){
                if (it.isSuccessful) {
                    StripeSubscriptionService.loginUser(object : StripeSubscriptionService.ResultListener<SignInfo>{
                        override fun onSuccess(t: SignInfo?) {
                            mainHandler.post{
                                loadingView.dismiss()
                                ToastHelper.makeToast(context,
                                    AppGlobals.getString(R.string.login_toast_success_free),
                                    Toast.LENGTH_LONG
                                ).show()
                                if (t != null) {
                                    if (t.subscription != null) {
                                        Logger.log("login checkIsVip success signedIn = true")
                                        ToastHelper.makeToast(context,
                                            AppGlobals.getString(R.string.login_toast_success_prime),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        VipManager.setVip(true)
                                        EventBus.getDefault().post(StateHolder(true))
                                        PrefsUtils.getInstance(context).put(PrefsUtils.EXPIRY_TIME, t.subscription.expiry_time)
                                        mView.onResult(true, true)
                                    } else {
                                        VipManager.setVip(false)
                                        EventBus.getDefault().post(StateHolder(false))
                                        // Here pendingBlock runs before mView.onResult; the
                                        // Facebook path calls onResult first.
                                        pendingBlock?.invoke()
                                        mView.onResult(true, false)
                                    }
                                } else {
                                    VipManager.setVip(false)
                                    EventBus.getDefault().post(StateHolder(false))
                                    pendingBlock?.invoke()
                                    mView.onResult(true, false)
                                }
                            }
                        }

                        override fun onFailed(message: String) {
                            mainHandler.post{
                                loadingView.dismiss()
                                ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                                // Only Firebase is signed out here; the Google client keeps its
                                // signed-in account.
                                FirebaseAuth.getInstance().signOut()
                                mView.onResult(false, false)
                            }
                        }

                    })
                } else {
                    // If sign in fails, display a message to the user.
                    val exception = it.exception
                    if (exception is com.google.firebase.auth.FirebaseAuthException && exception.errorCode == "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") {
                        ToastHelper.makeToast(context, exception.message!!, Toast.LENGTH_LONG).show()
                    }
                    Log.w(tag, "sigunInWithCredential:failure", it.exception)
                    mainHandler.post{
                        loadingView.dismiss()
                        ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                        FirebaseAuth.getInstance().signOut()
                    }
                    // Called right away, so mView hears of the failure before the posted toast
                    // appears.
                    mView.onResult(false, false)
                }
            }

        }
    }

    @SuppressLint("LongLogTag")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                // Throws if getResult returns a null account.
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                Log.w(tag, "Google sign in failed", e)
                ToastHelper.makeToast(context, AppGlobals.getString(R.string.login_toast_error), Toast.LENGTH_LONG).show()
                loadingView.dismiss()
            }
        }else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }
}
