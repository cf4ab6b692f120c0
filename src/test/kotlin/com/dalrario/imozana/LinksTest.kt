/*
 * Checks how WebActivity's WebViewClient sorts navigations. Site pages stay in the WebView,
 * outside links and special schemes start other apps, and native and catalogue links open the
 * app's own screens. Navigations are fed to shouldOverrideUrlLoading with a built request: true
 * means the app took the link, and false means the page loads. The catalogue addresses come from
 * the config saved from app/config, so tests that need them save it first. The last tests call the
 * address rules in ExploreActivity.argsFor and Client directly.
 */
package com.dalrario.imozana

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Every built activity, paused, stopped and destroyed after the test.
     */
    private val built = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each read takes the next started intent, or null when none is left.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    @Before fun up() { Site.start() }
    @After fun down() { built.forEach { it.pause().stop().destroy() }; Site.stop() }

    private fun <T : android.app.Activity> build(c: Class<T>, i: Intent) =
        Robolectric.buildActivity(c, i).setup().also { built += it }.get()
    /**
     * With no intent given, opens the dashboard route.
     */
    private fun web(i: Intent = Intent().putExtra(WebActivity.EXTRA_URL, Client.route("dashboard"))) =
        build(WebActivity::class.java, i).findViewById<WebView>(R.id.web)
    /** The page's part: a navigation to [u], tapped unless said otherwise. */
    private fun WebView.go(u: String, gesture: Boolean = true, redirect: Boolean = false) =
        shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, Robo.request(u, gesture, redirect))
    /**
     * Gives, for example, .ImpayesActivity followed by the args JSON, so the target and its
     * arguments compare in one string.
     */
    private fun args(i: Intent) = i.component!!.shortClassName + " " + i.getStringExtra("args")
    private fun saveConfig() { Store.configJson = Http.request("GET", "app/config").body }

    @Test fun sitePagesStayAndOtherLinksGoOut() {
        val web = web()
        // A site page and about:blank load in place, with nothing started.
        assertFalse(web.go(Client.route("bien") + "1/"))
        assertFalse(web.go("about:blank"))
        assertNull(started)
        // A redirect or a script's load to an outside page leaves the WebView too.
        assertTrue(web.go("https://wa.me/221", redirect = true))
        assertTrue(web.go("https://wa.me/221", gesture = false))
        // Two reads take the two intents in order.
        assertEquals(listOf("https://wa.me/221", "https://wa.me/221"), listOf(started.dataString, started.dataString))
        for ((u, action) in listOf("https://wa.me/221" to Intent.ACTION_VIEW, "tel:+221338000000" to Intent.ACTION_DIAL,
            "mailto:support@imozana.test" to Intent.ACTION_SENDTO, "intent://x/#Intent;scheme=geo;end" to Intent.ACTION_VIEW)) {
            assertTrue(u, web.go(u))
            val i = started
            assertEquals(u, action to (if (u.startsWith("intent")) "geo://x/" else u), i.action to i.dataString)
        }
    }

    @Test fun nativeLinksOpenTheirScreen() {
        Robo.signIn()
        val web = web()
        assertTrue(web.go("imozanaapp://native/impayes?locataire=3"))
        val i = started
        // The native path names the screen, and its query becomes args with every value as a
        // string.
        assertEquals(".ImpayesActivity {\"locataire\":\"3\"}", args(i))
        val impayes = build(ImpayesActivity::class.java, i)
        Robo.settle()
        assertTrue(Robo.texts(impayes.window.decorView).containsAll(listOf(app.getString(R.string.unpaid), app.getString(R.string.unpaid_total))))
        // An unknown native screen is still taken from the WebView and shows the unavailable
        // toast.
        assertTrue(web.go("imozanaapp://native/inconnu"))
        assertEquals(app.getString(R.string.feature_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test fun catalogueLinksOpenExploreAndLaunchLinksAreRouted() {
        saveConfig()
        val web = web()
        assertTrue(web.go(Site.url + "imozana-annonces/materiel/"))
        assertEquals(".ExploreActivity {\"tab\":\"materiel\"}", args(started))
        // A redirect to the catalogue root is left to the WebView rather than opened as Explore.
        assertFalse(web.go(Site.url + "imozana-annonces/", redirect = true))
        // Launched by a catalogue link: straight to Explore.
        web(Intent(Intent.ACTION_VIEW, Uri.parse(Site.url + "imozana-vitrine/kora-habitat/")))
        assertEquals(".ExploreActivity {\"agence\":\"kora-habitat\"}", args(started))
        // Launched by a native link: the page's start hands it over.
        val deep = web(Intent(Intent.ACTION_VIEW, Uri.parse("imozanaapp://native/notifications")))
        // The shadow WebView fires no page callbacks, so onPageStarted is called by hand with its
        // last loaded URL.
        shadowOf(deep).webViewClient.onPageStarted(deep, shadowOf(deep).lastLoadedUrl, null)
        assertEquals(".NotificationsActivity {}", args(started))
        // An outside page at launch goes to the browser.
        web(Intent(Intent.ACTION_VIEW, Uri.parse("https://ailleurs.example/")))
        assertEquals("https://ailleurs.example/", started.dataString)
    }

    @Test fun argsForReadsTheCatalogueAddresses() {
        val annonces = Uri.parse(Site.url + "imozana-annonces/")
        // Before the config is saved, no address counts as a catalogue one.
        assertNull(ExploreActivity.argsFor(annonces))
        saveConfig()
        // A trailing slash is optional, a segment after imozana-vitrine/ such as a/ is skipped,
        // and a materiel segment adds the tab. Unknown catalogue paths, other pages and other
        // hosts give null.
        mapOf("imozana-annonces" to "{\"tab\":\"annonces\"}", "imozana-annonces/materiel" to "{\"tab\":\"materiel\"}",
            "imozana-annonces/agences/" to "{\"tab\":\"agences\"}", "imozana-vitrine/a/kora-habitat/" to "{\"agence\":\"kora-habitat\"}",
            "imozana-vitrine/horizon-immo" to "{\"agence\":\"horizon-immo\"}",
            "imozana-vitrine/horizon-immo/materiel/" to "{\"agence\":\"horizon-immo\",\"tab\":\"materiel\"}",
            "imozana-annonces/villas" to null, "imozana-bien/1/" to null, "https://ailleurs.example/imozana-annonces/" to null,
        ).forEach { (path, want) ->
            assertEquals(path, want, ExploreActivity.argsFor(Uri.parse(if (path.startsWith("http")) path else Site.url + path))?.toString())
        }
    }

    @Test fun internalHostsAndSamePage() {
        val internal = { s: String -> Client.isInternal(Uri.parse(s)) }
        // The site's host and its www form are internal. A longer host name, another scheme or an
        // unlisted host is not.
        assertTrue(internal(Site.url + "x/") && internal("https://www.localhost/"))
        assertFalse(internal("https://notlocalhost/") || internal("ftp://localhost/") || internal("https://pay.partner.example/"))
        // Hosts from the saved config count, and so do their subdomains.
        Store.configJson = JSONObject().put("hosts", JSONArray().put("partner.example")).toString()
        assertTrue(internal("https://pay.partner.example/"))
        // samePage ignores the fragment and the case of scheme and host, but a null or empty
        // address never matches.
        assertTrue(Client.samePage("https://a.sn/x/?p=1#haut", "HTTPS://A.SN/x/?p=1"))
        assertFalse(Client.samePage("https://a.sn/x/", "https://a.sn/y/") || Client.samePage(null, "") || Client.samePage("", ""))
    }
}
