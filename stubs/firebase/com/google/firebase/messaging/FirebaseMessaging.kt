/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the device's registration token,
 * made once per process.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val value = "fcm-" + UUID.randomUUID()

    val token: Task<String> get() = Task(true, value)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
