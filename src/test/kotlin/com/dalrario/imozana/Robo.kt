package com.dalrario.imozana

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Shadows.shadowOf
import stubs.site.Site

/** Test helpers: let the app's background calls and their main-thread callbacks finish. */
object Robo {
    private val pool by lazy {
        Http::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Http) as ThreadPoolExecutor
    }

    /** Runs the main looper until no background call is pending and nothing is left to run. */
    fun settle(timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // Quiet three times running: a worker thread just started is not yet counted as active.
        var quiet = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val idle = pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle
            quiet = if (idle) quiet + 1 else 0
            if (quiet == 3) return
            Thread.sleep(10)
        }
        error("the app's background calls did not finish")
    }

    /** FileProvider keeps the first test's cache folder in a static map: each test has its own folder. */
    fun resetFileProvider() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
    }

    /** A main-frame WebView request for [url], as the page makes it. */
    fun request(url: String, gesture: Boolean = false, redirect: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The visible texts under [view], in screen order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Posts the site's login form for [loginUrl] (the app's login page with its challenge); gives the redirect. */
    fun postLogin(loginUrl: String, email: String, password: String): String {
        val challenge = Uri.parse(loginUrl).getQueryParameter("challenge").orEmpty()
        val c = URL(loginUrl).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        val form = mapOf("email" to email, "password" to password, "challenge" to challenge)
        c.outputStream.use { out -> out.write(form.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        return c.getHeaderField("Location").orEmpty().also { c.disconnect() }
    }

    /** Signs in as the app does after the login page: the auth return and the token exchange. */
    fun signIn(email: String = "awa@imozana.test", password: String = "awa-2024") {
        Auth.handleCallback(Uri.parse(postLogin(Auth.loginUrl(), email, password)))
        settle()
        check(Auth.loggedIn) { "sign-in failed" }
    }

    val siteUrl get() = Site.url
}
