package com.dalrario.imozana

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.site.Site

// Helpers shared by this file, ExploreTest, EncaisserTest and ImagesTest.
internal val built = mutableListOf<ActivityController<Activity>>()

/** Builds the activity of [i] as the system would, and lets its first load finish. */
@Suppress("UNCHECKED_CAST")
internal fun start(i: Intent): ActivityController<Activity> =
    Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
        .also { built += it; Robo.settle() }

/**
 * Sends [args] as the "args" string extra that Intent.args() parses back, and returns the activity
 * rather than its controller.
 */
internal fun start(c: Class<*>, args: JSONObject? = null) =
    start(Intent(RuntimeEnvironment.getApplication(), c).putExtra("args", args?.toString())).get()

internal fun destroyAll() {
    // runCatching keeps a controller whose teardown throws from stopping the others. Clearing
    // matters because every test class that uses start shares this list.
    built.forEach { runCatching { it.pause().stop().destroy() } }
    built.clear()
}

/**
 * Each call takes the next launched intent off the queue. With none left, the null fails this
 * non-null return type at once.
 */
internal fun next(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
internal fun Intent.args() = JSONObject(getStringExtra("args")!!)
internal fun toast(): String = ShadowToast.getTextOfLatestToast().toString()
internal fun Activity.texts() = Robo.texts(window.decorView)
internal fun Activity.list(): View = findViewById(R.id.list)
/**
 * Visits the parent before its children, in child order, so first() in view gives the earliest
 * match in tree order.
 */
internal fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } }.orEmpty())

/** The first shown text view reading [text], under [under]. */
internal fun Activity.view(text: String, under: View = window.decorView) =
    under.views().first { it.isShown && it is TextView && it.text.toString() == text }

/** Clicks what holds [text] (the text itself or its row), then lets the work it starts finish. */
internal fun Activity.tap(text: String, under: View = window.decorView) {
    // A tap on a label inside a row reaches the row. With no clickable ancestor, the climb ends in
    // a failed cast above the window's root.
    var v = view(text, under)
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    Robo.settle()
}

/** The list row holding [text]. */
internal fun Activity.row(text: String): View {
    var v = view(text)
    // Stops at the list's direct child, which is the row.
    while ((v.parent as View).id != R.id.list) v = v.parent as View
    return v
}

internal fun Activity.search(q: String) {
    findViewById<EditText>(R.id.search).run { setText(q); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    Robo.settle()
}

/** The profile as home stores it: it decides which actions the screens offer. */
internal fun storeMe() { Store.meJson = Http.get("app/me").body }

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun up() { Site.start(); Robo.resetFileProvider() }
    @After fun down() { destroyAll(); Site.stop() }

    /**
     * The first page shows three unread labels but not "Astuce", which load more brings in;
     * tapping an item then opens its site link.
     */
    @Test fun notificationsPagesTapReadsAndOpensMarkAll() {
        Robo.signIn()
        val a = start(NotificationsActivity::class.java)
        val unread = a.getString(R.string.unread)
        assertEquals(3, a.texts().count { it == unread })
        assertFalse("Astuce" in a.texts())
        a.tap(a.getString(R.string.load_more))
        assertTrue(a.texts().containsAll(listOf("Loyer en retard", "Bienvenue", "Astuce")))
        a.tap("Loyer en retard")
        assertEquals(Site.url + "imozana-dashboard/?imozana_s=loyers", next().getStringExtra("url"))
        // A fresh screen reloads from the site, so two unread labels mean the tap above marked its
        // item read there.
        val b = start(NotificationsActivity::class.java)
        assertEquals(2, b.texts().count { it == unread })
        // The bar action marks all items read, and the items stay listed.
        b.findViewById<View>(R.id.bar_action).performClick()
        Robo.settle()
        assertEquals(0, b.texts().count { it == unread })
        assertTrue("Loyer en retard" in b.texts())
    }

    // Collect (opens Encaisser for the row's tenant) is the start of EncaisserTest.
    @Test fun impayesTotalCallAndReminders() {
        Robo.signIn()
        val a = start(ImpayesActivity::class.java)
        assertTrue(a.texts().containsAll(listOf(a.getString(R.string.unpaid_total), "1 650 000 FCFA",
            a.getString(R.string.unpaid_count, 4), "Aminata Fall", "Moussa Ndiaye", "Cheikh Diop")))
        val row = a.row("Moussa Ndiaye")
        // Scoped to the row, since each row has its own buttons.
        a.tap(a.getString(R.string.call), row)
        assertEquals(Uri.parse("tel:+221775551122"), next().data)
        // Pass i picks dialog item i: WhatsApp, then SMS, then e-mail. The first two must launch
        // the site's link; e-mail ends in the toast checked below.
        listOf("https://wa.me/221775551122?text=", "sms:+221775551122?body=", null).forEachIndexed { i, link ->
            a.tap(a.getString(R.string.remind), row)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
            Robo.settle()
            if (link != null) assertTrue(next().data.toString().startsWith(link))
        }
        assertEquals("Relance envoyée par e-mail à moussa@example.test.", toast())
        // All three reminders are stored for due 401, in tap order.
        assertEquals(listOf(401 to "whatsapp", 401 to "sms", 401 to "email"), Site.reminders().map { it.due to it.channel })
    }

    // Drawn at 1080 px (xxhdpi), a row's three buttons each keep their label on one line, inside the row.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "xxhdpi")
    fun rowButtonsShowWholeLabels() {
        Robo.signIn()
        // The stored profile decides which row actions show; here collect must be one of them.
        storeMe()
        val a = start(ImpayesActivity::class.java)
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Laid out by hand at 1080 by 2200 px, so the buttons get real sizes and line counts under
        // native graphics.
        a.window.decorView.run { measure(exactly(1080), exactly(2200)); layout(0, 0, 1080, 2200) }
        val buttons = a.row("Moussa Ndiaye").views().filterIsInstance<Button>()
        assertEquals(listOf(R.string.call, R.string.remind, R.string.collect).map(a::getString), buttons.map { it.text.toString() })
        buttons.forEach { assertTrue(it.text.toString(), it.lineCount == 1 && it.bottom <= (it.parent as View).height) }
    }

    @Test fun materielRecordsADepartureWithPhotoAndOpensItsReceipt() {
        Robo.signIn()
        var a = start(MaterielActivity::class.java)
        assertTrue(a.texts().containsAll(listOf(a.getString(R.string.departures), "Pelleteuse CAT 320",
            "BTP Sahel · LOC-2401", a.getString(R.string.returns), "Groupe électrogène 100 kVA")))
        val row = a.row("Pelleteuse CAT 320")
        a.tap(a.getString(R.string.call), row)
        assertEquals(Uri.parse("tel:+221773004050"), next().data)
        a.tap(a.getString(R.string.record_departure), row)
        // Takes the form's first two edit texts in tree order, meter then notes. A form with fewer
        // fails the destructuring.
        val (meter, notes) = a.list().views().filterIsInstance<EditText>()
        meter.setText("1300")
        notes.setText("Rayure au godet")
        a.tap(a.getString(R.string.condition_wear))
        a.tap(a.getString(R.string.take_photo))
        val camera = next()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera's part: it writes the photo where the screen asked.
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo to cacheDir/photos under the URI's last segment, where the screen is
        // expected to find it.
        File(a.cacheDir, "photos/" + out.lastPathSegment).writeBytes(ByteArray(600) { 7 })
        // The screen turns while the camera is in front: the form and the photo come back.
        a = built.last().recreate().get()
        Robo.settle()
        // The result reaches the new activity, and one photo out of four shows that the pending
        // capture survived the turn.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(a.getString(R.string.photos_count, 1, 4) in a.texts())
        a.tap(a.getString(R.string.save))
        val m = Site.movements().single()
        assertEquals(listOf(500, "sortie", "1300", "usure", "Rayure au godet", 1),
            listOf(m.rental, m.type, m.meter, m.condition, m.notes, m.photos.size))
        assertEquals("out", Site.rentalStatus(500))
        assertEquals("Sortie enregistrée.", toast())
        // Saving then opens the movement receipt as a download.
        val pdf = next()
        assertTrue(pdf.getBooleanExtra("download", false))
        assertEquals(Site.url + "media/recu-mouvement-1.pdf", pdf.getStringExtra("url"))
        // The rental is now out, so it leaves the departures.
        assertFalse("Pelleteuse CAT 320" in a.texts())
    }

    @Test fun screenLoginOfflineRetryAndErrors() {
        // Signed out, a member screen finishes and opens the login page with a challenge.
        val n = start(NotificationsActivity::class.java)
        assertTrue(n.isFinishing)
        val login = next()
        assertTrue(login.getBooleanExtra("login", false))
        assertTrue(login.getStringExtra("url")!!.startsWith(Site.url + "imozana-app-connexion/?challenge="))

        // With the site down, explore shows its offline panel; after the restart, retry hides it
        // and loads.
        Site.stop()
        val e = start(ExploreActivity::class.java)
        val offline = e.findViewById<View>(R.id.offline)
        assertTrue(offline.isShown && e.getString(R.string.offline_title) in e.texts())
        Site.start()
        e.findViewById<View>(R.id.offline_retry).performClick()
        Robo.settle()
        assertFalse(offline.isShown)
        assertTrue("Villa Almadies" in e.texts())

        // Another agence's tenant: the site's 404 message, through Ui.errorText.
        Robo.signIn()
        val c = start(EncaisserActivity::class.java, JSONObject().put("locataire_id", 303).put("name", "Mariama Sarr"))
        assertTrue("Locataire introuvable." in c.texts())
    }
}
