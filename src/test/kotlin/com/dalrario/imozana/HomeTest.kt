/*
 * Checks the home screen for visitors and members: launch setup, the sections each sees, banners,
 * refresh, agency switching, the account menu and the forced update. Home activities are built
 * directly with Robolectric and kept in a list, so teardown can destroy them even when a test has
 * already finished one. Some tests restart the stub site from an edited copy of its data file,
 * either removing the explore section or raising the minimum version. Texts are read from the
 * decor view, and started intents come off the application's queue one at a time.
 */
package com.dalrario.imozana

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Every built HomeActivity controller, torn down after the test.
     */
    private val made = mutableListOf<ActivityController<HomeActivity>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { Site.start() }
    /**
     * runCatching lets teardown carry on when one controller throws while pausing or destroying,
     * so the rest and the site shutdown still run.
     */
    @After fun down() { made.forEach { runCatching { it.pause().stop().destroy() } }; Site.stop() }

    /**
     * Builds, creates and resumes HomeActivity, then settles so its network loads have drawn
     * before any check.
     */
    private fun home(i: Intent = Intent(app, HomeActivity::class.java)) =
        Robolectric.buildActivity(HomeActivity::class.java, i).also { made += it }.setup().also { Robo.settle() }
    private fun texts(c: ActivityController<HomeActivity>) = Robo.texts(c.get().window.decorView)
    /**
     * Each call takes the next started intent off the queue, so a second call gives a later one.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Reads stubs/site/data.json, applies edit to it and starts the site from a temp copy deleted
     * on exit. The edit must be made before home() is built.
     */
    private fun siteWith(edit: JSONObject.() -> Unit) = Site.start(File.createTempFile("data", ".json")
        .apply { deleteOnExit(); writeText(JSONObject(File("stubs/site/data.json").readText()).apply(edit).toString()) })
    /**
     * Each missing text is its own assertion message.
     */
    private fun assertShows(c: ActivityController<HomeActivity>, vararg s: String) = texts(c).let { t -> s.forEach { assertTrue(it, it in t) } }

    @Test fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val c = home(launch)
        assertEquals(HomeActivity::class.java.name, c.get().componentName.className)
        assertSame(app, App.instance)
        // Launch alone must set the application instance, create the general notification channel
        // and put the imozana_app=1 cookie on the site.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifier.CHANNEL_GENERAL))
        assertTrue(CookieManager.getInstance().getCookie(Site.url).contains("imozana_app=1"))
        assertShows(c, "imoZana")
    }

    @Test fun visitorHome() {
        val c = home()
        assertShows(c, "imoZana", app.getString(R.string.app_slogan), "Bienvenue", "Explorer le catalogue", "Annonces à la une",
            "Villa Almadies", "Matériel à louer", "Pelleteuse CAT 320", "Développé par Dalrario\nVersion 1.0.0")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The pro bar opens a sheet. Its demo button starts the demo URL and dismisses the sheet.
        c.get().findViewById<View>(R.id.pro_bar).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(Robo.texts(sheet.window!!.decorView).containsAll(listOf("Se connecter", "Créer un compte", "Essayer la démo")))
        sheet.findViewById<View>(R.id.demo_button).performClick()
        assertEquals(Site.url + "imozana-demo/", started().getStringExtra("url"))
        assertFalse(sheet.isShowing)
    }

    @Test fun visitorLoginCard() {
        // Without the explore section, the visitor home shows the agency login card and hides the
        // pro bar.
        siteWith { getJSONObject("site").remove("explore") }
        val c = home()
        assertShows(c, "Espace agence")
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.pro_bar).visibility)
        c.get().findViewById<View>(R.id.register_button).performClick()
        assertEquals(Site.url + "imozana-register/", started().getStringExtra("url"))
    }

    @Test fun memberHome() {
        // An agency followed before sign-in shows on the member home.
        Store.follow(FollowedAgence("baobab-immobilier", "Baobab Immobilier", "Saint-Louis", ""))
        Robo.signIn()
        val c = home()
        assertShows(c, "Horizon Immo", "Immobilier · Location de matériel · Dakar", "Bonjour, Awa", "Loyers impayés", "Retours du jour",
            "Impayés", "Encaisser un loyer", "Général", "Tableau de bord", "Parc matériel", "Explorer", "Baobab Immobilier")
        assertTrue(texts(c).any { "loyers impayés pour un total" in it })
        // The badge counts three unread notifications for this member.
        assertEquals("3", c.get().findViewById<TextView>(R.id.badge).text.toString())
    }

    @Test fun banners() {
        // Each account's state brings its banner: ibrahima is read-only and fatou is in grace. The
        // account is cleared before each sign-in.
        for ((who, pw, text) in listOf(Triple("ibrahima", "ibou-2024", R.string.read_only_text), Triple("fatou", "fatou-2024", R.string.grace_text))) {
            Store.clearAccount()
            Robo.signIn("$who@imozana.test", pw)
            assertShows(home(), app.getString(text))
        }
    }

    @Test fun refreshes() {
        Robo.signIn()
        val c = home()
        val badge = c.get().findViewById<TextView>(R.id.badge)
        Http.request("POST", "app/notifications/read", JSONObject().put("id", 1))
        // With notification 1 marked read on the site, home is resumed after the clock moves 31
        // seconds on, and the badge then reads 2.
        c.pause(); ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); c.resume(); Robo.settle()
        assertEquals("2", badge.text.toString())
        Http.request("POST", "app/notifications/read-all")
        val swipe = c.get().findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Robo.settle()
        assertEquals(View.GONE, badge.visibility)
    }

    @Test fun switchAgence() {
        Robo.signIn()
        val c = home()
        c.get().findViewById<View>(R.id.agence_switch).performClick()
        // Item 1 is Teranga Location. Home then shows that agency's materiel sections and drops
        // the unpaid rents card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        Robo.settle()
        assertEquals("Agence active : Teranga Location", ShadowToast.getTextOfLatestToast())
        assertShows(c, "Teranga Location", "Location de matériel · Thiès", "Sorties du jour")
        assertFalse("Loyers impayés" in texts(c))
    }

    @Test fun accountMenu() {
        Robo.signIn()
        val c = home()
        fun pick(title: String) {
            c.get().findViewById<View>(R.id.account).performClick()
            val p = ShadowPopupMenu.getLatestPopupMenu()
            // Calls the popup's listener directly with the item whose title matches, as a tap
            // would.
            shadowOf(p).onMenuItemClickListener.onMenuItemClick((0 until p.menu.size()).map(p.menu::getItem).first { it.title == title })
        }
        // Each account entry opens the dashboard with its section in imozana_s.
        for ((title, s) in listOf("Mon compte" to "mon-compte", "Mes agences" to "agences", "Mes appareils" to "appareils")) {
            pick(title)
            assertEquals(Site.url + "imozana-dashboard/?imozana_s=$s", started().getStringExtra("url"))
        }
        pick("Partager l'application")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        pick("Thème")
        // Item 2 of the theme dialog turns night mode on for this activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        Robo.settle()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, c.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        pick("Mon compte")
        val web = Robolectric.buildActivity(WebActivity::class.java, started()).setup()
        // Opening a web page then carries the dark theme to the site in the imozana_theme and
        // imozana_dark cookies.
        CookieManager.getInstance().getCookie(Site.url).let { assertTrue(it, "imozana_theme=dark" in it && "imozana_dark=1" in it) }
        web.pause().stop().destroy()
        pick("Se déconnecter")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Robo.settle()
        // Signing out after the confirm button drops the session both locally and on the site, and
        // the visitor home shows again. The theme choice is kept.
        assertTrue(!Auth.loggedIn && Site.tokens().isEmpty())
        assertShows(c, "imoZana", "Bienvenue")
        assertEquals("dark", Store.themePref)
    }

    @Test fun updateGate() {
        val store = "https://play.google.com/store/apps/details?id=com.dalrario.imozana"
        // A minimum one above this build's version code forces the update dialog.
        siteWith { getJSONObject("site").put("min_version_code", BuildConfig.VERSION_CODE + 1).put("store_url", store) }
        val c = home()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Mise à jour requise", shadowOf(d).title)
        // The dialog cannot be cancelled. Its button opens the store URL and finishes home.
        assertFalse(shadowOf(d).isCancelable)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Robo.settle()
        assertEquals(store, started().dataString)
        assertTrue(c.get().isFinishing)
    }
}
