/*
 * Drives the ImozanaApp JavaScript interface of a WebActivity page in the same way the site's
 * scripts would: opening native screens, sharing, reading the app version, refreshing home and
 * setting the theme. Bridge calls take effect only once the main thread is free. For that reason
 * each call is followed by idle() or Robo.settle() before anything is checked. down destroys every
 * page that was built.
 */
package com.dalrario.imozana

import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
class BridgeTest {
    private val built = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each read takes the next started intent off Robolectric's queue, so reads have to follow the
     * starts in the same order.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    @Before fun up() { Site.start() }
    @After fun down() { built.forEach { it.pause().stop().destroy() }; Site.stop() }

    /** The page's ImozanaApp; its calls run once the main thread is free. */
    private fun bridge() = shadowOf(Robolectric.buildActivity(WebActivity::class.java,
        Intent().putExtra(WebActivity.EXTRA_URL, Client.route("dashboard"))).setup().also { built += it }
        .get().findViewById<WebView>(R.id.web)).getJavascriptInterface(AppBridge.NAME) as AppBridge
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun pagesOpenScreensShareAndReadTheVersion() {
        val b = bridge()
        // Gives the started screen's class and its args extra, for example ".NotificationsActivity
        // {\"id\":7}".
        fun open(screen: String, args: String) = b.openNative(screen, args).let { idle(); started }
            .let { it.component!!.shortClassName + " " + it.getStringExtra("args") }
        assertEquals(".NotificationsActivity {\"id\":7}", open("notifications", "{\"id\":7}"))
        // Args that do not parse as JSON still open the screen, only without an args extra.
        assertEquals(".ImpayesActivity null", open("impayes", "pas du json"))
        // A null screen opens nothing and shows the feature_unavailable toast.
        b.openNative(null, null)
        idle()
        assertEquals(app.getString(R.string.feature_unavailable), ShadowToast.getTextOfLatestToast())
        b.share("Villa aux Almadies", "https://localhost/imozana-bien/1/")
        idle()
        // Sharing starts a chooser, and the send intent inside it carries the title and the URL on
        // two lines.
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Villa aux Almadies\nhttps://localhost/imozana-bien/1/", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(BuildConfig.VERSION_NAME, b.appVersion())
    }

    @Test fun refreshHomeReloadsTheLiveHome() {
        Robo.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { built += it }.get()
        Robo.settle()
        val agence = home.findViewById<TextView>(R.id.agence_name)
        assertEquals("Horizon Immo", agence.text.toString())
        // The page switches the agence on the site, then tells the app.
        Http.request("POST", "app/agences/active", JSONObject().put("business_id", 11))
        bridge().refreshHome()
        Robo.settle()
        assertEquals("Teranga Location", agence.text.toString())
    }

    @Test fun setThemeReachesTheWebCookies() {
        val b = bridge()
        val cookies = { CookieManager.getInstance().getCookie(Client.siteUrl) }
        // A name outside auto, light and dark is not stored, so the theme cookie still reads auto.
        b.setTheme("sombre")
        idle()
        assertTrue(cookies(), "imozana_theme=auto" in cookies())
        b.setTheme("dark")
        idle()
        assertEquals("dark", Store.themePref)
        assertTrue(cookies(), "imozana_theme=dark" in cookies() && "imozana_dark=1" in cookies())
        b.setTheme("light")
        idle()
        // Light clears the dark flag that the previous call had set.
        assertTrue(cookies(), "imozana_theme=light" in cookies() && "imozana_dark=0" in cookies())
    }
}
