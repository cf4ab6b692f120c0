/*
 * Lists a landlord's unpaid rent instalments from one GET request, with an optional total row
 * first. Each item then gets a row from render(), with call, remind and collect actions.
 * Collecting opens the "encaisser" screen for that tenant. Reminding asks for a channel and posts
 * to the server. The reply decides whether WhatsApp, an SMS app or a toast follows.
 */
package com.dalrario.imozana

import android.app.AlertDialog
import android.net.Uri
import org.json.JSONObject

/**
 * Late rents: one row per unpaid instalment, with call, remind and collect actions.
 */
class ImpayesActivity : ScreenActivity() {

    override val screenId = "impayes"
    override val screenTitle = R.string.unpaid

    override fun load() {
        busy(true)
        Http.background({ Http.request("GET", "app/loyers/impayes") }) { res ->
            if (!check(res)) return@background
            // The list is cleared only after the response passes check, so a failed reload leaves
            // the old rows in place.
            clear()
            val data = res!!.json() ?: return@background
            val items = data.optJSONArray("items")

            if (items == null || items.length() == 0) {
                showEmpty(getString(R.string.unpaid_empty), R.drawable.ic_check)
                return@background
            }

            // Summary row with the total unpaid first.
            val total = data.optString("total_label")
            // The count shown is items.length(), which also counts entries that the loop below
            // skips for not being objects.
            if (total.isNotBlank()) {
                line(
                    getString(R.string.unpaid_total),
                    value = total,
                    status = getString(R.string.unpaid_count, items.length()),
                    statusTone = "danger",
                    icon = R.drawable.ic_wallet
                )
            }

            for (i in 0 until items.length()) {
                val u = items.optJSONObject(i) ?: continue
                render(u)
            }
        }
    }

    private fun render(u: JSONObject) {
        // A missing field reads as 0 and shows as due today. So does a negative value.
        val days = u.optInt("jours_retard")
        // The colour goes red only past 30 days. For example, 31 days is "danger", while 30 days
        // is "warning". The subtitle leaves out blank parts, so the " · " separator appears only when
        // both fields are present.
        val row = line(
            title = u.optString("locataire"),
            subtitle = listOf(u.optString("bien"), u.optString("periode"))
                .filter { it.isNotBlank() }.joinToString(" · "),
            value = u.optString("montant_label"),
            status = if (days > 0) resources.getQuantityString(R.plurals.days_late, days, days)
                     else getString(R.string.due_today),
            statusTone = if (days > 30) "danger" else "warning",
            icon = R.drawable.ic_user
        )

        val phone = u.optString("phone")
        if (phone.isNotBlank()) {
            lineAction(row, R.string.call, R.drawable.ic_phone) { Ui.call(this, phone) }
        }
        lineAction(row, R.string.remind, R.drawable.ic_send) { remind(u) }

        // Both the feature and write access are required. A null writable is allowed, but a null
        // Store.me() hides the action, because the first test is already false.
        if (Store.me()?.hasNative("encaisser") == true && Store.me()?.writable != false) {
            lineAction(row, R.string.collect, R.drawable.ic_hand_coins, primary = true) {
                Screens.open(
                    this, "encaisser",
                    JSONObject()
                        .put("locataire_id", u.optInt("locataire_id"))
                        .put("name", u.optString("locataire"))
                )
            }
        }
    }

    private fun remind(u: JSONObject) {
        val options = arrayListOf(
            "whatsapp" to getString(R.string.whatsapp),
            "sms" to getString(R.string.sms),
            "email" to getString(R.string.email)
        )

        // The index of the chosen item matches options, so which maps straight back to the channel
        // code sent to the server.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.remind_title, u.optString("locataire")))
            .setItems(options.map { it.second }.toTypedArray()) { _, which ->
                val canal = options[which].first
                busy(true)
                Http.background({
                    Http.request("POST", "app/loyers/relancer",
                        JSONObject()
                            .put("echeance_id", u.optInt("echeance_id"))
                            .put("canal", canal))
                }) { res ->
                    busy(false)
                    // A null or failed response is reported as a toast and nothing else happens.
                    if (res == null || !res.ok) { Ui.toast(this, Ui.errorText(this, res)); return@background }
                    val body = res.json() ?: JSONObject()
                    val url = body.optString("whatsapp_url")
                    // WhatsApp or SMS opens only when the server returns a usable URL. An SMS URL
                    // must start with "sms:". In every other case a toast shows, using the
                    // server's message or the default text.
                    if (canal == "whatsapp" && url.isNotBlank()) {
                        Ui.whatsapp(this, url)
                    } else if (canal == "sms" && url.startsWith("sms:")) {
                        Ui.openExternal(this, Uri.parse(url))
                    } else {
                        Ui.toast(this, body.optString("message").ifBlank { getString(R.string.remind_sent) })
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
