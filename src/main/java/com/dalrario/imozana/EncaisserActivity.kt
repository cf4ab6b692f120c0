/*
 * Records a rent payment in three steps: pick a tenant (app/locataires, by search), pick one of
 * their dues (app/loyers/echeances), then fill and confirm the payment (POST app/loyers/encaisser).
 * tenant and due hold the step: no tenant is step 1, a tenant without a due step 2, a due the form
 * (or, once sent, the result). Args carrying locataire_id and name fix the tenant and skip step 1.
 * Back goes one step back, and finishes from the first.
 */
package com.dalrario.imozana

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.isVisible
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class EncaisserActivity : ScreenActivity() {

    override val screenId = "encaisser"
    override val screenTitle = R.string.collect_rent

    /** True when the args name the tenant; step 1 is then skipped. */
    private val fixed by lazy {
        args.optString("locataire_id", "0") !in listOf("", "0") && args.optString("name").isNotBlank()
    }
    /** The chosen tenant ({id, name, …}), null in step 1. */
    private var tenant: JSONObject? = null
    /** The chosen due, null until one is picked; kept on the result view so back returns to the dues. */
    private var due: JSONObject? = null
    /** The text of the last tenant search. */
    private var query = ""

    override fun onReady() {
        if (fixed) tenant = JSONObject().put("id", args.opt("locataire_id")).put("name", args.optString("name"))
        else enableSearch(R.string.search_tenant) { query = it; tenants() }
    }

    override fun load() = if (tenant == null) tenants() else dues()

    override fun onBack() = when {
        due != null -> dues()
        tenant != null && !fixed -> tenants()
        else -> finish()
    }

    /** Step 1: the tenants matching the search. */
    private fun tenants() {
        tenant = null
        due = null
        search.isVisible = true
        findViewById<View>(R.id.bottom_bar).isVisible = false
        busy(true)
        Http.background({ Http.get("app/locataires", mapOf("q" to query)) }) { res ->
            if (tenant != null || !check(res)) return@background
            clear()
            sectionTitle(getString(R.string.step_tenant))
            val items = res!!.json()?.optJSONArray("items")
            if (items == null || items.length() == 0) {
                showEmpty(getString(R.string.tenants_empty), R.drawable.ic_users)
                return@background
            }
            for (i in 0 until items.length()) {
                val t = items.optJSONObject(i) ?: continue
                line(t.optString("name"), subtitle = t.optString("property"), meta = t.optString("phone"),
                    icon = R.drawable.ic_user) { tenant = t; dues() }
            }
        }
    }

    /** Step 2: the chosen tenant's dues that still have something to pay. */
    private fun dues() {
        val t = tenant ?: return tenants()
        due = null
        search.isVisible = false
        findViewById<View>(R.id.bottom_bar).isVisible = false
        busy(true)
        Http.background({ Http.get("app/loyers/echeances", mapOf("locataire_id" to t.optString("id"))) }) { res ->
            // Dropped when the user has left this step meanwhile.
            if (tenant !== t || due != null || !check(res)) return@background
            clear()
            sectionTitle(getString(R.string.step_tenant))
            line(t.optString("name"), subtitle = t.optString("property"), icon = R.drawable.ic_user)
            sectionTitle(getString(R.string.step_due))
            val items = res!!.json()?.optJSONArray("items")
            if (items == null || items.length() == 0) {
                showEmpty(getString(R.string.dues_empty), R.drawable.ic_check)
                return@background
            }
            for (i in 0 until items.length()) {
                val d = items.optJSONObject(i) ?: continue
                val remaining = d.optDouble("remaining", 0.0)
                line(d.optString("label"),
                    subtitle = "${getString(R.string.expected_amount)} : ${money(d.optDouble("expected", 0.0))}",
                    meta = d.optString("due_date"),
                    extra = "${getString(R.string.remaining_due)} : ${money(remaining)}",
                    icon = R.drawable.ic_calendar) { form(t, d) }
            }
        }
    }

    /** Step 3: the payment form for due [d], the amount prefilled with what remains. */
    private fun form(t: JSONObject, d: JSONObject) {
        due = d
        clear()
        val remaining = d.optDouble("remaining", 0.0)
        sectionTitle(getString(R.string.step_due))
        line(d.optString("label"), subtitle = t.optString("name"), meta = d.optString("due_date"),
            extra = "${getString(R.string.balance_due)} : ${money(remaining)}", icon = R.drawable.ic_receipt)

        val amount = input(R.string.amount, 0, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, plain(remaining))
        val date = input(R.string.payment_date, 0, InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, today())
        list.addView(TextView(this, null, 0, R.style.Imz_Label).apply { setText(R.string.payment_mode) })
        val modes = RadioGroup(this)
        listOf("cash" to R.string.mode_cash, "mobile_money" to R.string.mode_mobile_money,
            "transfer" to R.string.mode_transfer, "cheque" to R.string.mode_cheque).forEachIndexed { i, (code, label) ->
            modes.addView(RadioButton(this).apply {
                id = View.generateViewId()
                tag = code
                setText(label)
                minHeight = Ui.dp(this@EncaisserActivity, 44)
                isChecked = i == 0
            })
        }
        list.addView(modes)
        val reference = input(R.string.reference, R.string.reference_hint, InputType.TYPE_CLASS_TEXT, "")

        bottomButton(R.string.confirm_payment) {
            val value = checkedAmount(amount.text.toString(), remaining) ?: return@bottomButton
            val body = JSONObject()
                .put("echeance_id", d.opt("id"))
                .put("amount", value)
                .put("date", date.text.toString().trim().ifEmpty { today() })
                .put("mode", modes.findViewById<RadioButton>(modes.checkedRadioButtonId)?.tag?.toString() ?: "cash")
                .put("reference", reference.text.toString().trim())
            Ui.confirm(this, getString(R.string.confirm_payment_text, money(value)), R.string.confirm_payment) {
                send(t, d, value, body)
            }
        }
    }

    /** The typed amount, or null after a toast when it is empty, unparsable, not above zero or above [remaining]. */
    private fun checkedAmount(text: String, remaining: Double): Double? {
        val v = text.filterNot { it.isWhitespace() }.replace(',', '.').toDoubleOrNull()
        val error = when {
            v == null || v.isNaN() || v <= 0 -> R.string.amount_invalid
            v > remaining -> R.string.amount_too_high
            else -> return v
        }
        Ui.toast(this, error)
        return null
    }

    private fun send(t: JSONObject, d: JSONObject, value: Double, body: JSONObject) {
        val button = findViewById<Button>(R.id.bottom_button).apply { isEnabled = false }
        busy(true)
        Http.background({ Http.request("POST", "app/loyers/encaisser", body) }) { res ->
            busy(false)
            button.isEnabled = true
            // The form stays as it was, so the user can correct it and confirm again.
            if (res == null || !res.ok) {
                Ui.toast(this, Ui.errorText(this, res))
                return@background
            }
            Ui.toast(this, R.string.payment_saved)
            HomeActivity.dataChanged()
            if (due !== d) return@background
            val data = res.json() ?: JSONObject()
            clear()
            line(getString(R.string.payment_saved),
                subtitle = listOf(t.optString("name"), d.optString("label")).filter { it.isNotBlank() }.joinToString(" · "),
                extra = "${getString(R.string.remaining_due)} : ${money(data.optDouble("remaining", 0.0))}",
                value = money(value), icon = R.drawable.ic_check)
            data.optString("pdf_url").takeIf { it.isNotBlank() }?.let { pdf ->
                line(getString(R.string.receipt_pdf), icon = R.drawable.ic_file_text) { openPdf(pdf) }
            }
            bottomButton(R.string.new_payment) { if (fixed) dues() else tenants() }
        }
    }

    /** A label and an input added to the list. */
    private fun input(label: Int, hint: Int, type: Int, value: String): EditText {
        list.addView(TextView(this, null, 0, R.style.Imz_Label).apply { setText(label) })
        return EditText(this, null, 0, R.style.Imz_Input).apply {
            if (hint != 0) setHint(hint)
            inputType = type
            setText(value)
            list.addView(this)
        }
    }

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** An amount as typed: no grouping, no decimals when whole. */
    private fun plain(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** An amount with grouping and the agence's currency, e.g. "50 000 FCFA". */
    private fun money(v: Double): String {
        val n = if (v % 1.0 == 0.0) "%,d".format(v.toLong()) else "%,.2f".format(v)
        return "$n ${Store.me()?.agence?.symbol ?: "FCFA"}"
    }
}
