/*
 * Plain WebChromeClient subclass with no overrides, used by WebActivity's WebView.
 */
package app.lorlavo.vpn.free.activities

import android.webkit.WebChromeClient

class WebActivityChromeClient : WebChromeClient()
