package com.dalrario.imozana

import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/**
 * Identité. Connexion via le site avec défi PKCE : le site redirige vers
 * imozanaapp://auth?code=…, l'app échange code + verifier contre un jeton 'imza_…'.
 * L'état s'annonce par Auth.listen { } (rafraîchissement UI).
 */
object Auth {

    private val listeners = mutableListOf<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterates over a copy, so a listener may unlisten itself while being notified.
     */
    private fun changed() { Http.onMain { listeners.toList().forEach { it() } } }

    val loggedIn: Boolean get() = !Store.token.isNullOrEmpty()

    private fun b64url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Défi PKCE (S256). Le verifier est conservé pour l'échange. */
    private fun newChallenge(): String {
        // 48 random bytes encode to a 64-character base64url verifier, inside the 43 to 128 range
        // PKCE allows.
        val raw = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val verifier = b64url(raw)
        // Each new login URL overwrites the stored verifier, so only the latest challenge can
        // complete an exchange.
        Store.pendingVerifier = verifier
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return b64url(digest)
    }

    /** Page de connexion du site, avec défi PKCE. */
    fun loginUrl(): String {
        val base = Store.config()?.link("login").orEmpty().ifEmpty { Client.route("app-connexion") }
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("challenge", newChallenge()).build().toString()
    }

    private fun deviceName(): String {
        val brand = Build.MANUFACTURER.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        return listOf(brand, Build.MODEL).distinct().joinToString(" ").take(120)
    }

    const val SCHEME = "imozanaapp"

    /** Le retour de connexion : imozanaapp://auth?code=… → échange. */
    fun handleCallback(uri: Uri, done: (Boolean) -> Unit = {}): Boolean {
        // Returns false only for URIs that are not the auth callback, so callers can route other
        // links; an auth callback returns true even if the exchange later fails.
        if (!uri.scheme.equals(SCHEME, true) || uri.host != "auth") return false
        val code = uri.getQueryParameter("code").orEmpty()
        val verifier = Store.pendingVerifier
        // With no code or no pending verifier there is nothing to exchange, so failure is reported
        // at once.
        if (code.isEmpty() || verifier.isNullOrEmpty()) { done(false); return true }
        val body = JSONObject()
            .put("code", code).put("verifier", verifier)
            .put("device", deviceName()).put("app_version", BuildConfig.VERSION_NAME)
            .put("locale", Locale.getDefault().language)
        Http.background({ Http.request("POST", "app/auth/token", body, false) }) { res ->
            Store.pendingVerifier = null
            val t = res?.json()?.optString("token").orEmpty()
            // A token is accepted only when the response is ok and the token starts with imza_.
            if (res?.ok == true && t.startsWith("imza_")) {
                Store.token = t
                WebSetup.markCookie(CookieManager.getInstance())
                Push.refresh(); changed(); done(true)
            } else done(false)
        }
        return true
    }

    /** Une session WordPress existe-t-elle côté WebView ? */
    fun hasWebSession(): Boolean =
        CookieManager.getInstance().getCookie(Client.siteUrl)?.contains("wordpress_logged_in_") == true

    private var syncing = false
    private var lastSync = 0L

    /** Obtient un jeton depuis la session web (échange silencieux). */
    fun syncFromWebSession(done: (Boolean) -> Unit = {}) {
        // Skips when already logged in, when there is no WordPress login cookie, or while an
        // attempt is still running.
        if (loggedIn || !hasWebSession() || syncing) return
        // Anti-boucle / anti-rafale : pas plus d'un essai / 20 s.
        val now = SystemClock.elapsedRealtime()
        if (now - lastSync < 20_000) return
        syncing = true
        lastSync = now
        val login = loginUrl()
        val cookie = CookieManager.getInstance().getCookie(login).orEmpty()
        Http.background({
            val c = URL(login).openConnection() as HttpURLConnection
            // Redirects are not followed, so the Location header can be read; a redirect to the
            // imozanaapp scheme is handed to handleCallback.
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000; c.readTimeout = 10_000
            c.setRequestProperty("User-Agent", Http.userAgent)
            c.setRequestProperty("Cookie", "$cookie; ${Client.COOKIE}=1")
            try { c.responseCode; c.getHeaderField("Location").orEmpty() } finally { c.disconnect() }
        }) { location ->
            syncing = false
            if (location != null && location.startsWith("${SCHEME}://")) {
                handleCallback(Uri.parse(location)) { done(it) }
            } else done(false)
        }
    }

    /** Corps POST 'token=…&redirect=…' pour ouvrir une page du site déjà connecté. */
    fun sessionPostBody(target: String): ByteArray? {
        val t = Store.token ?: return null
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        return "token=${enc(t)}&redirect=${enc(target)}".toByteArray(Charsets.UTF_8)
    }

    /** Un appel a été refusé → déconnexion locale. */
    fun onUnauthorized() {
        // Ignored when no token is stored, so a rejection while logged out does nothing.
        if (!loggedIn) return
        Store.clearAccount()
        Http.onMain {
            val cm = CookieManager.getInstance()
            cm.removeAllCookies {
                WebSetup.markCookie(cm)
                changed()
            }
        }
    }

    /** Déconnexion : appel serveur si connecté, puis nettoyage côté app + cookies. */
    fun logout(done: () -> Unit) {
        // The server is called only when logged in, but local cleanup runs whatever the result.
        Http.background({ if (loggedIn) Http.request("POST", "app/logout") else null }) { _ ->
            Store.clearAccount()
            val cm = CookieManager.getInstance()
            cm.removeAllCookies {
                WebSetup.markCookie(cm)
                changed()
                done()
            }
        }
    }
}
