/*
 * Handles Firebase messaging callbacks. New tokens go to Push.register, and each incoming message
 * with a title is shown through Notifier, which then signals HomeActivity.
 */
package com.dalrario.imozana

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM service: forwards new tokens to [Push] and shows incoming messages.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefer the data payload; fall back to the notification payload.
        val d = message.data
        val title = d["title"]?.takeIf { it.isNotEmpty() }
            ?: message.notification?.title ?: ""
        // Nothing to show without a title.
        if (title.isEmpty()) return
        val body = d["body"]?.takeIf { it.isNotEmpty() }
            ?: message.notification?.body ?: ""
        // A missing url or native key becomes an empty string rather than null.
        val url = d["url"] ?: ""
        val native = d["native"] ?: ""
        // With no non-empty tag, the title is passed as the tag.
        val tag = d["tag"]?.takeIf { it.isNotEmpty() } ?: title
        Notifier.show(this, title, body, url, native, tag)
        HomeActivity.unreadChanged()
    }
}
