/*
 * Exercises the catalogue screen in three forms: the public catalogue with its annonces, materiel
 * and agences tabs, a single agency's vitrine, and the followed tab. Each step taps or searches
 * through the shared helpers, then checks the visible texts (chiefly the pluralised results count)
 * or the intent the tap started. Results narrow step by step: a search, then a sale chip, then a
 * city picked in a dialog, with the count checked again each time. Following is read back from
 * Store, and the followed list is checked with the stub site stopped.
 */
package com.dalrario.imozana

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Before fun up() { Site.start() }
    @After fun down() { destroyAll(); Site.stop() }

    /**
     * Passes only if the plural results line for exactly n items is on screen. For example, n = 3
     * needs explore_results formatted with 3.
     */
    private fun Activity.results(n: Int) = assertTrue(resources.getQuantityString(R.plurals.explore_results, n, n) in texts())

    @Test fun catalogueSearchFiltersMoreAndCards() {
        val a = start(ExploreActivity::class.java)
        // Eight cards show at first, and Duplex Ngor appears only after load more.
        a.results(8)
        assertFalse("Duplex Ngor" in a.texts())
        a.tap(a.getString(R.string.load_more))
        assertTrue("Duplex Ngor" in a.texts())
        a.search("Villa")
        a.results(3)
        // Results stack: the Villa search gives 3, the À vendre chip cuts it to 2, and Saint-Louis
        // cuts it to 1.
        a.tap("À vendre")
        a.results(2)
        a.tap(a.getString(R.string.filter_city) + " ▾")
        val cities = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // City entries may carry more than the name, so the item is picked by its prefix. Settle
        // lets the filtered reload finish.
        cities.clickOnItem(cities.items.indexOfFirst { it.startsWith("Saint-Louis") })
        Robo.settle()
        a.results(1)
        a.tap("Villa bord du fleuve")
        assertEquals(Site.url + "imozana-bien/105/", next().getStringExtra("url"))

        val m = start(ExploreActivity::class.java, JSONObject().put("tab", "materiel"))
        m.results(5)
        m.tap("Levage")
        m.results(1)
        assertTrue("Nacelle 12 m" in m.texts())
        m.tap(m.getString(R.string.explore_agences))
        assertTrue(m.texts().containsAll(listOf("Horizon Immo", "Teranga Location", "Baobab Immobilier")))
        // The agences tab lists three agencies and leaves Kora Habitat out.
        assertFalse("Kora Habitat" in m.texts())
        m.tap("Teranga Location")
        // Tapping an agency reopens this screen with its slug in the agence argument.
        assertEquals("teranga-location", next().args().getString("agence"))
    }

    @Test fun vitrineContactShareFollowAndMetierTabs() {
        val vitrine = JSONObject().put("agence", "horizon-immo")
        val a = start(ExploreActivity::class.java, vitrine)
        assertEquals("Horizon Immo", a.findViewById<TextView>(R.id.bar_title).text.toString())
        // The vitrine header joins address and description with a newline. An agency with both
        // métiers gets biens and materiel tabs.
        assertTrue(a.texts().containsAll(listOf("12 avenue Cheikh Anta Diop, Dakar\nLocation, vente et engins de chantier à Dakar.",
            a.getString(R.string.agence_biens), a.getString(R.string.agence_materiel), "Villa Almadies")))
        a.results(6)
        a.tap(a.getString(R.string.call))
        // Call dials the agency number, and WhatsApp opens a wa.me link with the digits only.
        assertEquals(Uri.parse("tel:+221338201010"), next().data)
        a.tap(a.getString(R.string.whatsapp))
        assertEquals(Uri.parse("https://wa.me/221778201010"), next().data)
        a.findViewById<View>(R.id.bar_action).performClick()
        // The bar action shares the share text, a newline and the vitrine URL, wrapped in a
        // chooser and carried as EXTRA_INTENT.
        assertEquals(a.getString(R.string.share_agence_text, "Horizon Immo") + "\n" + Site.url + "imozana-vitrine/horizon-immo/",
            next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.tap(a.getString(R.string.agence_materiel))
        a.results(2)
        // The materiel tab of the same vitrine counts its own 2 results.
        assertTrue("Pelleteuse CAT 320" in a.texts())

        a.tap(a.getString(R.string.follow))
        assertTrue(Store.isFollowed("horizon-immo"))
        destroyAll()
        // Kept offline: the followed tab lists it without the site.
        Site.stop()
        assertTrue("Horizon Immo" in start(ExploreActivity::class.java, JSONObject().put("tab", "suivies")).texts())
        Site.start()
        val again = start(ExploreActivity::class.java, vitrine)
        again.tap(again.getString(R.string.unfollow))
        assertFalse(Store.isFollowed("horizon-immo"))

        // One métier: no tabs, its own segment.
        val t = start(ExploreActivity::class.java, JSONObject().put("agence", "teranga-location"))
        assertTrue("Nacelle 12 m" in t.texts())
        assertFalse(t.getString(R.string.agence_biens) in t.texts())
    }
}
