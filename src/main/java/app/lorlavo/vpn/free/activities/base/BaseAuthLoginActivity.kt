/*
 * Signs a user in with a Google account through Firebase, then logs in to the subscription service
 * and sets the VIP state from its answer. onCreate builds the Google sign-in client (asking for an
 * ID token), a Facebook callback manager and the Firebase auth instance, and onActivityResult uses
 * them afterwards. A result with request code 9001 becomes a Google account, whose ID token
 * becomes a Firebase credential; every other request code goes to the Facebook callback manager.
 * After Firebase succeeds, a non-null SignInfo marks the user VIP and restarts the main activity,
 * while null marks them non-VIP and runs block if one is set. On each failure path the code
 * dismisses loadingPop, shows an error toast and, after Google sign-in succeeds, signs out of
 * Firebase.
 */
package app.lorlavo.vpn.free.activities.base

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.event.StateHolder
import app.lorlavo.vpn.free.widget.ToastHelper
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider
import com.lorlavo.comm.utils.Logger
import common.task.executor.TaskExecutor
import core.lib.subscription.StripeSubscriptionService
import core.lib.subscription.StripeSubscriptionService.ResultListener
import core.lib.ser.pojo.stripe.SignInfo
import org.greenrobot.eventbus.EventBus

abstract class BaseAuthLoginActivity : CompatStatusBarActivity()  {
    /**
     * Callback for a login that returns no SignInfo; it is checked with isInitialized before use,
     * so leaving it unset just skips the call.
     */
    private lateinit var block: () -> Unit
    private var callbackManager: CallbackManager? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Lets onActivityResult tell Google sign-in results apart from results meant for the Facebook
     * callback manager.
     */
    private val signInRequestCode = 9001
    private val tag = "FirebaseAuthGoogleActivity"
    /**
     * Handler on the main looper, so toasts, dismissing loadingPop and starting the activity run
     * on the UI thread whichever thread the listeners are called on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var firebaseAuth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ID token asked for here with the web client id is what firebaseAuthWithGoogle turns
        // into a Firebase credential; without requestIdToken, acct.idToken would be null.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        callbackManager = CallbackManager.Factory.create()
        firebaseAuth = FirebaseAuth.getInstance()
    }


    @SuppressLint("LongLogTag")
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // acct.id!! throws if the account carries no id.
        Log.d(tag, "firebaseAuthWithGoogle:" + acct.id!!)

        // The completion listener is registered with this activity, so Play Services drops it once
        // the activity stops.
        TaskExecutor.getInstance().execute(Runnable {
            val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
            firebaseAuth!!.signInWithCredential(credential)
                .addOnCompleteListener(
                    this
                ) { task ->
                    if (task.isSuccessful) {
                        // Firebase accepted the Google credential; the subscription login then
                        // decides VIP status through the SignInfo it returns.
                        StripeSubscriptionService.loginUser(object : ResultListener<SignInfo> {

                            override fun onSuccess(signInfo: SignInfo?) {
                                handleSignInfo(signInfo)
                            }

                            override fun onFailed(message: String) {
                                mainHandler.post(Runnable {
                                    loadingPop.dismiss()
                                    ToastHelper.makeToast(
                                        this@BaseAuthLoginActivity,
                                        getString(R.string.login_toast_error),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    FirebaseAuth.getInstance().signOut()
                                })
                            }

                            // The free-login success toast always shows first; a non-null SignInfo
                            // adds the prime toast after it, so a VIP user sees two toasts.
                            private fun handleSignInfo(signInfo: SignInfo?) {
                                mainHandler.post(Runnable {
                                    loadingPop.dismiss()
                                    ToastHelper.makeToast(
                                        this@BaseAuthLoginActivity,
                                        getString(R.string.login_toast_success_free),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    if (signInfo != null) {
                                        Logger.log("login checkIsVip success isvip = true")
                                        ToastHelper.makeToast(
                                            this@BaseAuthLoginActivity,
                                            getString(R.string.login_toast_success_prime),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        VipManager.setVip(true)
                                        EventBus.getDefault()
                                            .post(StateHolder(true))
                                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back
                                        // cannot return to the login screens.
                                        val intent = Intent(
                                            this@BaseAuthLoginActivity,
                                            LorlavoMainActivityNew::class.java
                                        )
                                        intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        )
                                        startActivity(intent)
                                    } else {
                                        VipManager.setVip(false)
                                        EventBus.getDefault()
                                            .post(StateHolder(false))
                                        // The non-VIP user stays on this screen, and the subclass
                                        // continues through block when one was set.
                                        if (::block.isInitialized) {
                                            block.invoke()
                                        }
                                    }
                                })
                            }
                        })
                    } else {
                        // An account that already exists with another sign-in method gets its own
                        // Firebase message, shown in addition to the generic error toast below.
                        val exception = task.exception
                        if (exception is FirebaseAuthException
                            && exception.errorCode == "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") {
                            ToastHelper.makeToast(this, exception.message!!, Toast.LENGTH_LONG).show()
                        }
                        Log.w(tag, "sigunInWithCredential:failure", task.exception)
                        // Same cleanup as onFailed above: dismiss progress, show the error and
                        // sign out, so no half-finished Firebase session is left behind.
                        mainHandler.post(Runnable {
                            loadingPop.dismiss()
                            ToastHelper.makeToast(
                                this@BaseAuthLoginActivity, getString(
                                    R.string.login_toast_error
                                ), Toast.LENGTH_LONG)
                                .show()
                            FirebaseAuth.getInstance().signOut()
                        })
                    }
                }
        })
    }

    @SuppressLint("LongLogTag")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == signInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account =
                    task.getResult(ApiException::class.java)
                // getResult throws ApiException when Google sign-in fails or is cancelled, which
                // lands in the catch below with an error toast.
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                Log.w(tag, "Google sign in failed", e)
                ToastHelper.makeToast(
                    this,
                    getString(R.string.login_toast_error),
                    Toast.LENGTH_LONG
                ).show()
                loadingPop.dismiss()
            }
        } else {
            // Results with any other request code go to the Facebook CallbackManager created in
            // onCreate.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }
}
