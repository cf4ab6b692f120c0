/*
 * Runs sign-in end to end under Robolectric against Site, which up starts for each test and down
 * stops once every activity the test built is destroyed. The tests cover the login page opened
 * from home's bell, taking over a session cookie a page already holds, the rules handleCallback
 * keeps, and how Http reports an unknown token and an unreachable site. Several checks read
 * Site.tokens() to see how many tokens the site holds afterwards.
 */
package com.dalrario.imozana

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val made = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { Site.start() }
    /**
     * Each teardown runs inside runCatching, so an activity that already finished itself cannot
     * stop the rest from being destroyed or Site from stopping.
     */
    @After fun down() { made.forEach { runCatching { it.pause().stop().destroy() } }; Site.stop() }

    /**
     * The controller is recorded before setup, so down also cleans up an activity whose setup
     * throws.
     */
    private fun <T : Activity> build(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).also { made += it }.setup().get()
    private fun web(a: WebActivity) = a.findViewById<WebView>(R.id.web)
    /** The page navigating the main frame to [url], as a redirect. */
    private fun nav(url: String) = Robo.request(url, redirect = true)

    @Test fun signIn() {
        val home = build(HomeActivity::class.java, Intent(app, HomeActivity::class.java))
        Robo.settle()
        home.findViewById<View>(R.id.bell).performClick()
        // The bell click on a signed-out home starts a page, and the intent it started is built
        // here as that page.
        val page = build(WebActivity::class.java, shadowOf(app).nextStartedActivity)
        val login = shadowOf(web(page)).lastLoadedUrl
        assertTrue(login, login.startsWith(Site.url + "imozana-app-connexion/?challenge="))
        val back = Robo.postLogin(login, "awa@imozana.test", "awa-2024")
        // True means the page's client takes the callback URL itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web(page)).webViewClient.shouldOverrideUrlLoading(web(page), nav(back)))
        Robo.settle()
        // Once the exchange settles, the page closes itself and home already greets the signed-in
        // user.
        assertTrue(Auth.loggedIn && page.isFinishing)
        assertEquals(listOf(1), Site.tokens().values.toList())
        assertTrue("Bonjour, Awa" in Robo.texts(home.window.decorView))
    }

    @Test fun adoptWebSession() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        CookieManager.getInstance().setCookie(Site.url, Site.loginCookie("awa@imozana.test"))
        val url = Site.url + "imozana-dashboard/"
        val page = build(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", url))
        // Robolectric's WebView loads nothing, so the finished-page hook is called by hand for the
        // cookie to be noticed.
        shadowOf(web(page)).webViewClient.onPageFinished(web(page), url)
        Robo.settle()
        assertTrue(Auth.loggedIn)
        assertEquals(listOf(1), Site.tokens().values.toList())
    }

    @Test fun callbackRules() {
        var ok: Boolean? = null
        // A URI that is not an auth callback is not handled at all.
        assertFalse(Auth.handleCallback(Uri.parse("imozanaapp://native/home")))
        // No pending verifier: fails at once, without asking the site.
        assertTrue(Auth.handleCallback(Uri.parse("imozanaapp://auth?code=abc")) { ok = it })
        assertEquals(false, ok)
        // Auth.loginUrl() is called first, so a verifier is pending when the code comes back.
        val back = Uri.parse(Robo.postLogin(Auth.loginUrl(), "awa@imozana.test", "awa-2024"))
        Auth.handleCallback(back) { ok = it }
        Robo.settle()
        assertEquals(true, ok)
        // The same code again, with a fresh verifier: the site refuses it.
        Auth.loginUrl()
        Auth.handleCallback(back) { ok = it }
        Robo.settle()
        assertEquals(false, ok)
        // Only the first exchange left a token on the site.
        assertEquals(1, Site.tokens().size)
    }

    @Test fun httpFailures() {
        Robo.signIn()
        // The config is stored here so the check below shows that it outlives the sign-out.
        Store.configJson = Http.request("GET", "app/config", null, false).body
        Store.themePref = "dark"
        Store.follow(FollowedAgence("horizon-immo", "Horizon Immo", "Dakar", ""))
        var told = 0
        val l: () -> Unit = { told++ }
        Auth.listen(l)
        Site.start() // fresh data: the app's token is unknown
        assertTrue(Http.request("GET", "app/me").unauthorized)
        Robo.settle()
        Auth.unlisten(l)
        // The listener heard the sign-out exactly once, and it was removed before anything else
        // could notify it.
        assertTrue(!Auth.loggedIn && told == 1)
        // These stay because Store.clearAccount removes only the token, profile, home and pending
        // verifier.
        assertTrue(Store.config() != null && Store.themePref == "dark" && Store.isFollowed("horizon-immo"))
        Site.stop()
        // An unreachable site gives code 0, the case ScreenActivity.check shows as offline.
        Http.request("GET", "app/config", null, false).let { assertTrue(it.code == 0 && !it.ok) }
    }
}
