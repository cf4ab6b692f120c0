/*
 * Drives the rent-collection screen against the stub site under Robolectric. Each test signs in,
 * opens a screen, acts on its views, then checks the toast shown and the amounts the site reports
 * through Site.remaining. The site is started before each test and stopped after it, with every
 * activity destroyed first, so no state carries between tests. The private helpers open the first
 * due and confirm a payment. The second also accepts the confirmation dialog and settles, so the
 * payment's background call has finished before any assertion.
 */
package com.dalrario.imozana

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class EncaisserTest {
    @Before fun up() { Site.start() }
    @After fun down() { destroyAll(); Site.stop() }

    /** Opens the first due and gives its amount field (prefilled with what remains). */
    private fun Activity.firstDue(): EditText {
        // The first clickable row is the due. Tapping it adds its editable amount field, which is
        // then read from a fresh list of views.
        list().views().first { it.isClickable }.performClick()
        return list().views().filterIsInstance<EditText>().first()
    }

    private fun Activity.confirm() {
        tap(getString(R.string.confirm_payment))
        // Accepts the confirmation alert, then settles so the call and its main-thread callback
        // are done before any check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Robo.settle()
    }

    @Test fun collectFromImpayesPartThenWhole() {
        Robo.signIn()
        storeMe()
        val unpaid = start(ImpayesActivity::class.java)
        unpaid.tap(unpaid.getString(R.string.collect), unpaid.row("Moussa Ndiaye"))
        val a = start(next()).get()
        assertTrue("Moussa Ndiaye" in a.texts())
        // Paying 100000 leaves 350000 on due 401, so the tenant still shows among the unpaid.
        a.firstDue().setText("100000")
        a.confirm()
        assertEquals(a.getString(R.string.payment_saved), toast())
        assertEquals(350000.0, Site.remaining(401))
        assertTrue("Moussa Ndiaye" in start(ImpayesActivity::class.java).texts())
        a.tap(a.getString(R.string.new_payment))
        // A new payment prefills the field with what remains, 350000. Confirming it brings due 401
        // to zero, and the tenant leaves the unpaid list.
        assertEquals("350000", a.firstDue().text.toString())
        a.confirm()
        assertEquals(0.0, Site.remaining(401))
        assertFalse("Moussa Ndiaye" in start(ImpayesActivity::class.java).texts())
    }

    @Test fun amountChecksAndReadOnlyAccount() {
        Robo.signIn("ibrahima@imozana.test", "ibou-2024")
        val a = start(EncaisserActivity::class.java, JSONObject().put("locataire_id", 303).put("name", "Mariama Sarr"))
        val amount = a.firstDue()
        // An empty amount is refused as invalid. 200001 is one above the 200000 left, so it is
        // refused as too high.
        for ((text, msg) in listOf("" to R.string.amount_invalid, "200001" to R.string.amount_too_high)) {
            amount.setText(text)
            a.tap(a.getString(R.string.confirm_payment))
            assertEquals(a.getString(msg), toast())
        }
        // With a space the amount still passes the checks and is sent. This read-only account gets
        // the expired-subscription toast, and the remaining 200000 is unchanged.
        amount.setText("200 000")
        a.confirm()
        assertTrue(toast().startsWith("Votre abonnement a expiré le ") && toast().contains("lecture seule"))
        assertEquals(200000.0, Site.remaining(407))
    }

    @Test fun searchFindsTenantAndProperty() {
        Robo.signIn()
        val a = start(SearchActivity::class.java)
        assertTrue(a.getString(R.string.search_intro) in a.texts())
        a.search("Moussa")
        a.tap("Moussa Ndiaye")
        val pay = next()
        // A tenant hit opens EncaisserActivity with its locataire_id, and a property hit opens its
        // page by URL.
        assertEquals(EncaisserActivity::class.java.name, pay.component!!.className)
        assertEquals(300, pay.args().getInt("locataire_id"))
        a.search("Villa")
        a.tap("Villa Almadies")
        assertEquals(Site.url + "imozana-bien/100/", next().getStringExtra("url"))
    }
}
