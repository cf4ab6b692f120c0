/*
 * Gets this device's Firebase messaging token and posts it to the server's app/devices endpoint,
 * along with the app version and the default locale's language. refresh asks Firebase for the
 * token asynchronously and passes a successful, non-null result to register. register is also
 * called by PushService when Firebase issues a new token.
 */
package com.dalrario.imozana

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import org.json.JSONObject

/**
 * Registers this device with the server so it can receive push
 * notifications (Firebase Cloud Messaging).
 *
 * When Firebase isn't configured, this class degrades to a no-op via
 * [available], so push is simply inactive.
 */
object Push {

    /** True once a Firebase app has been initialized. */
    fun available(): Boolean = try {
        FirebaseApp.getApps(App.instance).isNotEmpty()
    } catch (_: Throwable) { false }

    /** Fetch the FCM token and register it. Safe to call any time. */
    fun refresh() {
        if (!available() || !Auth.loggedIn) return
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) task.result?.let(::register)
            }
        } catch (_: Throwable) { }
    }

    /** Send the token to the server (also called from [PushService]). */
    fun register(fcm: String) {
        // The token is saved before the login check, so a token that arrives while logged out is
        // still kept in Store.
        Store.fcmToken = fcm
        if (!Auth.loggedIn) return
        val body = JSONObject()
            .put("fcm", fcm)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("locale", Locale.getDefault().language)
        Http.background({ Http.request("POST", "app/devices", body) })
    }
}
