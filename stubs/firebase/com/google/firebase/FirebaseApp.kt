/*
 * Stand-in for Firebase's FirebaseApp (Google's servers can't be reached here): the app is taken
 * as configured, so getApps gives the one default app.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val default = FirebaseApp()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOf(default)
    }
}
