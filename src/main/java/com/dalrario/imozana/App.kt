/*
 * Sets the global App instance, creates the notification channels, then re-applies the web session
 * cookie flag.
 */
package com.dalrario.imozana

import android.app.Application
import android.webkit.CookieManager

/**
 * Application — point d'entrée process-wide. Contexte global et création des canaux
 * de notification.
 */
class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because instance is lateinit and reading it earlier throws.
        instance = this
        Notifier.createChannels(this)
        // Rattraper le drapeau « session web ».
        runCatching { WebSetup.markCookie(CookieManager.getInstance()) }
    }
}
