/*
 * Subclasses WebView with a setup routine that sets fixed WebSettings and then wipes cache,
 * databases, cookies, SSL choices, form data, history and find matches. Its client lets only
 * network URLs load inside the view.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

open class Web : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    open fun initDefaultSetting() {
        settings.apply {
            allowFileAccess = true
            databaseEnabled = true
            domStorageEnabled = false
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // Run after the settings so that the no-cache mode already applies to everything loaded
        // later.
        clearCache(true)
        context.also {
            it.deleteDatabase("webview.db")
            it.deleteDatabase("webviewCache.db")
            CookieSyncManager.createInstance(it)
            // Removes cookies for every WebView in the app, because CookieManager is a
            // process-wide singleton.
            CookieManager.getInstance().removeAllCookie()
        }
        clearSslPreferences()
        clearFormData()
        clearHistory()
        clearMatches()

        webViewClient = CompatWebViewClient()
    }

    open class CompatWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            if (!URLUtil.isNetworkUrl(request?.url?.toString())) {
                true
            } else super.shouldOverrideUrlLoading(view, request)
    }
}
