/*
 * Prepares WebViews to load the site and sets cookies that mark their requests as coming from the
 * app. configure applies fixed settings, appends an app tag to the user agent, enables third-party
 * cookies for the view, then calls markCookie. markCookie writes both cookies against
 * Client.siteUrl, and it can be called again alone to refresh the device cookie when
 * Store.tokenHint changes.
 */
package com.dalrario.imozana

import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

/** WebView settings baseline + the cookies that mark requests as coming from the app. */
internal object WebSetup {

    /**
     * Sets `imozana_app=1` and, when a token hint is stored, `imozana_app_device`;
     * otherwise the device cookie is cleared.
     */
    fun markCookie(cm: CookieManager) {
        cm.setAcceptCookie(true)
        // The Secure attribute is added only when the site URL uses https.
        val secure = if (Client.siteUrl.startsWith("https")) "; Secure" else ""
        cm.setCookie(Client.siteUrl, "${Client.COOKIE}=1; Path=/; Max-Age=31536000$secure; SameSite=Lax")
        val hint = Store.tokenHint
        if (!hint.isNullOrEmpty()) {
            cm.setCookie(
                Client.siteUrl,
                "${Client.DEVICE_COOKIE}=$hint; Path=/; Max-Age=31536000$secure; SameSite=Lax"
            )
        } else {
            // An empty value with Max-Age=0 expires any device cookie set earlier.
            cm.setCookie(Client.siteUrl, "${Client.DEVICE_COOKIE}=; Path=/; Max-Age=0")
        }
        // Flushes so the cookies are written to storage now, not at some later point.
        cm.flush()
    }

    fun configure(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Block mixed (http) content in the https app shell.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Keep the web's own text size regardless of the system font scale.
            textZoom = 100
            // Identify the app in the user agent.
            if (!userAgentString.contains(Client.UA_MARK)) {
                // The contains check above stops a second tag being added when configure runs
                // again on the same view.
                userAgentString = "$userAgentString ${Client.UA_MARK}/${BuildConfig.VERSION_NAME}"
            }
        }
        view.isVerticalScrollBarEnabled = false

        val cm = CookieManager.getInstance()
        // This is enabled before markCookie runs, so the cookie setup is complete when the first
        // page loads.
        cm.setAcceptThirdPartyCookies(view, true)
        markCookie(cm)

        // Debuggable builds only — inspect the page from chrome://inspect.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
    }
}
