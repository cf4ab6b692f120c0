/*
 * Gives web pages a small JavaScript interface and passes each call on to a Host on the main
 * thread. JavaScript calls arrive on a background thread, so Host actions are posted through a
 * main-looper Handler after null arguments become empty strings.
 */
package com.dalrario.imozana

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Pont JavaScript exposé aux pages web de l'app.
 *
 * On ne transmet QUE des chaînes simples (pas d'objets natifs). Les actions s'exécutent
 * sur le fil principal via l'hôte.
 *
 * Appel JS : window.ImozanaApp.openNative(screen, argsJson)
 */
class AppBridge(private val host: Host) {

    interface Host {
        /** Ouvre un écran natif. args = JSON (chaîne vide permis). */
        fun openNative(screen: String, argsJson: String)
        /** Partage système. */
        fun share(text: String, url: String)
        /** Change le thème de l'app. */
        fun setTheme(pref: String) {}
    }

    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun openNative(screen: String?, argsJson: String?) {
        main.post { host.openNative(screen ?: "", argsJson ?: "") }
    }

    @JavascriptInterface
    fun share(text: String?, url: String?) {
        main.post { host.share(text ?: "", url ?: "") }
    }

    @JavascriptInterface
    fun refreshHome() {
        // Unlike the other calls, this one is not posted to the main thread and runs on the
        // calling JavaScript thread.
        HomeActivity.dataChanged()
    }

    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    /** Le web change le thème ; seules les valeurs de Theme.ALL sont acceptées. */
    @JavascriptInterface
    fun setTheme(pref: String?) {
        val p = pref ?: ""
        // Values outside Theme.ALL are dropped without a call, and a null value becomes an empty
        // string before the check.
        if (p in Theme.ALL) main.post { host.setTheme(p) }
    }

    companion object {
        const val NAME = "ImozanaApp"
    }
}
