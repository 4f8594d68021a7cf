/*
 * Runs the splash screen and chooses one of two paths based on whether the privacy policy was
 * already accepted. If it was, the screen preloads an interstitial for non-VIP users and moves to
 * the main screen after 1000 ms. If it was not, the terms text and the continue button fade in
 * after 1000 ms, and tapping continue stores the acceptance and navigates right away. Both the
 * fade-in and the navigation are posted through one Handler. setupTermsText turns the terms and
 * privacy labels inside one sentence into tappable links that open WebActivity.
 */
package app.lorlavo.vpn.free.activities

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import app.lorlavo.vpn.free.adlibs.admob.AdMobManager
import app.lorlavo.vpn.free.adlibs.admob.AdUnitIds
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.utils.sp.ConfigClient
import com.google.firebase.auth.FirebaseAuth
import com.lorlavo.comm.utils.Logger

class SplashActivity : CompatStatusBarActivity() {

    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, so posted
     * work runs on that thread after the given delay.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        if (ConfigClient.isPrivacyPolicyNew()) {// privacy policy already accepted
            if (!VipManager.isVip())
                // The ad load starts during the 1000 ms wait before navigation, so it has time to
                // progress before the main screen opens.
                AdMobManager.loadInterstitial(this, AdUnitIds.primaryAdUnitId)
            findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            navigateToMain(1000)
        } else {// privacy policy not accepted yet: show terms and continue button
            findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            // The 1000 ms delay shows the logo by itself before the texts start to appear.
            mHandler.postDelayed({
                animateTextsIn()
            }, 1000)
        }

        findViewById<TextView>(R.id.tv_continue).setOnClickListener {
            // Storing acceptance makes the next launch take the first branch and skip this prompt.
            ConfigClient.setPrivacyPolicyNew(true)
            navigateToMain(0)
            finish()
        }
        setupTermsText()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun animateTextsIn() {
        fadeInTexts()
    }

    /**
     * Each animator waits 500 ms and then fades over 500 ms, so with the earlier 1000 ms post both
     * texts become fully opaque about 2000 ms after onCreate. "alpha" is resolved to the view's
     * alpha setter.
     */
    private fun fadeInTexts() {
        val tvPrivacy = findViewById<TextView>(R.id.tv_privacy)
        val privacyFadeIn = ObjectAnimator.ofFloat(tvPrivacy, "alpha", 0f, 1f)
        privacyFadeIn.setDuration(500L)
        privacyFadeIn.setStartDelay(500L)
        privacyFadeIn.start()
        val tvContinue = findViewById<TextView>(R.id.tv_continue)
        val continueFadeIn = ObjectAnimator.ofFloat(tvContinue, "alpha", 0f, 1f)
        continueFadeIn.setDuration(500L)
        continueFadeIn.setStartDelay(500L)
        continueFadeIn.start()
    }

    /**
     * delay is in milliseconds: 1000 from the accepted path and 0 from the continue button.
     */
    private fun navigateToMain(delay: Long) {
        Logger.log("startmain")
        mHandler.postDelayed({
            val auth = FirebaseAuth.getInstance()
            // The subscription check runs only when a user is signed in.
            if (auth.currentUser != null)
                VipManager.checkSubscription()
            val intent = Intent(this, LorlavoMainActivityNew::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }, delay)
    }

    /**
     * String.format places both labels into the sentence, and indexOf then finds where each one
     * starts so a span can cover exactly that text. For example, a label of length 5 found at
     * index 10 gets a span from 10 to 15.
     */
    private fun setupTermsText() {
        val strOne = getString(R.string.all_label_terms)
        val strTwo = getString(R.string.all_label_privacy)
        val allText = getString(R.string.splash_label_terms)
        val finalPrivacy = String.format(allText, strOne, strTwo)
        val spannableStringBuilder = SpannableStringBuilder(finalPrivacy)
        val startIndexOne = finalPrivacy.indexOf(strOne)
        val startIndexTwo = finalPrivacy.indexOf(strTwo)
        // Opens WebActivity, passing the page address as "url" and the label as "from".
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(applicationContext, WebActivity::class.java)
                intent.putExtra("url", "https://provider.example/terms/")
                intent.putExtra("from", getString(R.string.all_label_terms))
                startActivity(intent)
            }

            // Draws the link as underlined white text on a transparent background instead of the
            // default link color.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.strokeWidth = 0.5F
                ds.color = Color.WHITE
                ds.bgColor = Color.TRANSPARENT
                ds.linkColor = Color.TRANSPARENT
            }
        }, startIndexOne, startIndexOne + strOne.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Uses the same styling as the first span, but points at the privacy page.
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(applicationContext, WebActivity::class.java)
                intent.putExtra("url", "https://provider.example/privacy/")
                intent.putExtra("from", getString(R.string.all_label_privacy))
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.strokeWidth = 0.5F
                ds.color = Color.WHITE
                ds.bgColor = Color.TRANSPARENT
                ds.linkColor = Color.TRANSPARENT
            }
        }, startIndexTwo, startIndexTwo + strTwo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_privacy).text = spannableStringBuilder
        // Without LinkMovementMethod, the TextView does not deliver taps to the ClickableSpans.
        findViewById<TextView>(R.id.tv_privacy).movementMethod = LinkMovementMethod.getInstance()
    }
}
