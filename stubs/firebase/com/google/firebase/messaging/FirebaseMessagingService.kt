/*
 * Stand-in for Firebase Cloud Messaging's service: a message arrives as an intent whose string
 * extras are its data (and title/body its notification part), handed to onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = extras.keySet().mapNotNull { k -> extras.getString(k)?.let { k to it } }.toMap()
            onMessageReceived(RemoteMessage(data, RemoteMessage.Notification(data["title"], data["body"])))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
