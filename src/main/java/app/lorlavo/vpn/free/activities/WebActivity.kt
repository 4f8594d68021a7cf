/*
 * Shows a web page in a WebView, taking the URL from the "url" extra and the toolbar title from
 * the "from" extra. onCreate sets up the WebView before loading, then the toolbar, whose back
 * arrow finishes the activity. Links keep loading in the same view, the back key steps through
 * page history before leaving, and onDestroy tears the WebView down.
 */
package app.lorlavo.vpn.free.activities

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.base.CompatStatusBarActivity
import com.lorlavo.comm.AppGlobals
import kotlinx.android.synthetic.main.terms_activity.*

class WebActivity : CompatStatusBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.terms_activity)
        setupWebView()
        loadUrlFromIntent()
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(AppGlobals.application.getColor(R.color.gray_20))
        // The !! relies on setSupportActionBar just above having installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.setNavigationIcon(R.drawable.ic_back)
    }

    private fun setupWebView() {
        al_webview.settings.javaScriptEnabled = true
        // Used only for pages that do not declare their own encoding.
        al_webview.settings.defaultTextEncodingName = "UTF-8"
        al_webview.isScrollbarFadingEnabled = true
        al_webview.webChromeClient = WebActivityChromeClient()
        al_webview.webViewClient = object : WebViewClient() {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Nothing here shows the bar again, so it stays hidden for later navigations after
                // the first page finishes.
                progress_bar.visibility = View.GONE
            }
        }
    }

    private fun loadUrlFromIntent() {
        val extras = intent.extras
        if (extras != null) {
            val url = extras.getString("url")
            val from = extras.getString("from")
            // A missing "from" extra leaves the toolbar with a null title.
            toolbar.title = from
            // A missing or empty url loads nothing, leaving the page blank with only the title set.
            if (!url.isNullOrEmpty()) {
                al_webview.loadUrl(url)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Child views are removed before destroy so the WebView releases them first.
        al_webview.removeAllViews()
        al_webview.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the page history while there is any, and only closes the activity
            // once none is left.
            if (al_webview.canGoBack()) {
                al_webview.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
