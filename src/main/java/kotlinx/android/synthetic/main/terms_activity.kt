// Hand-written stand-in for the Kotlin Android Extensions synthetic views of terms_activity.
package kotlinx.android.synthetic.main.terms_activity

import android.app.Activity
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import app.lorlavo.vpn.free.R

/**
 * Two of these three names repeat bypass_activity's properties; a file that imports both packages
 * by name cannot call them unambiguously.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.al_webview: WebView get() = findViewById(R.id.al_webview)
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
