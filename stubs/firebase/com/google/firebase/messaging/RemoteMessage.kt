/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data and its notification part.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
