/*
 * The app's saved state, in its SharedPreferences: the account (token, pending PKCE verifier,
 * cached profile and home payload), app-wide caches (config, public sections), the push token,
 * the theme choice and the followed agences.
 */
package com.dalrario.imozana

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private val prefs get() = App.instance.getSharedPreferences("imozana", Context.MODE_PRIVATE)

    private fun string(key: String) = prefs.getString(key, null)
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    var token: String? get() = string("token"); set(v) = put("token", v)
    var pendingVerifier: String? get() = string("pending_verifier"); set(v) = put("pending_verifier", v)
    var fcmToken: String? get() = string("fcm_token"); set(v) = put("fcm_token", v)
    var themePref: String get() = string("theme") ?: "auto"; set(v) = put("theme", v)
    var askedNotifications: Boolean
        get() = prefs.getBoolean("asked_notifications", false)
        set(v) = prefs.edit().putBoolean("asked_notifications", v).apply()

    /** A digest of the token for the device cookie: changes with it, empty without one. */
    val tokenHint: String
        get() = token?.takeIf { it.isNotEmpty() }?.let { t ->
            MessageDigest.getInstance("SHA-256").digest(t.toByteArray()).take(12)
                .joinToString("") { "%02x".format(it) }
        }.orEmpty()

    var configJson: String? get() = string("config"); set(v) = put("config", v)
    var publicJson: String? get() = string("public"); set(v) = put("public", v)
    var meJson: String? get() = string("me"); set(v) = put("me", v)
    var homeJson: String? get() = string("home"); set(v) = put("home", v)

    fun config(): AppConfig? = configJson?.let { runCatching { AppConfig.parse(JSONObject(it)) }.getOrNull() }
    fun me(): Me? = meJson?.let { runCatching { Me.parse(JSONObject(it)) }.getOrNull() }

    fun followed(): List<FollowedAgence> =
        runCatching { JSONArray(string("followed") ?: "[]").objects().map(FollowedAgence::parse) }
            .getOrDefault(emptyList())

    fun isFollowed(slug: String) = followed().any { it.slug == slug }

    fun follow(agence: FollowedAgence) = saveFollowed(followed().filter { it.slug != agence.slug } + agence)

    fun unfollow(slug: String) = saveFollowed(followed().filter { it.slug != slug })

    private fun saveFollowed(list: List<FollowedAgence>) =
        put("followed", JSONArray(list.map { it.toJson() }).toString())

    /** Forgets the signed-in account; config, public payload, theme and followed agences stay. */
    fun clearAccount() {
        prefs.edit().remove("token").remove("me").remove("home").remove("pending_verifier").apply()
    }
}
