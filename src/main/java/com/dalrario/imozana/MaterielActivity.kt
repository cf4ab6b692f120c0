/*
 * Shows the day's equipment movements from the server, split into departures and returns, and lets
 * the user record one with a meter reading, a condition, notes and up to four camera photos.
 * load() rebuilds the list and sets current to null. showForm() replaces the list with the form
 * for one movement and sets current and movement; onBack uses current to choose between going back
 * to the list and finishing. Each photo goes through the camera intent into the cache directory,
 * waits in pendingPhoto until onActivityResult, is shrunk, then joins photos. send() posts the
 * fields and files as multipart; on success it deletes the files, reloads the list and may open a
 * returned PDF.
 */
package com.dalrario.imozana

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import org.json.JSONObject

/**
 * Matériel du jour : la liste des mouvements (sorties et retours) et, par
 * mouvement, une fiche de saisie — compteur, état général, notes et jusqu'à
 * 4 photos (issues de l'appareil photo). Chaque ligne peut aussi proposer
 * un appel téléphonique.
 */
class MaterielActivity : ScreenActivity() {

    override val screenId = "materiel"
    override val screenTitle = R.string.materiel_today

    // null tant que la liste est affichée, sinon le mouvement en cours de saisie.
    private var current: JSONObject? = null
    /**
     * Type of the movement in the open form, "sortie" or "retour"; showForm sets it and send posts
     * it as the "type" field.
     */
    private var movement = "sortie"
    /**
     * Shrunk photo files for the open form, kept in the cache directory; they are deleted when a
     * new form opens, after a successful send, and in onDestroy unless the screen is recreated.
     */
    private val photos = mutableListOf<File>()
    /**
     * Blocks a second send while a request is in flight; it is cleared when the response arrives,
     * whatever the outcome.
     */
    private var sending = false
    /**
     * File handed to the camera and still waiting for its result; onActivityResult takes it and
     * resets this to null.
     */
    private var pendingPhoto: File? = null
    /**
     * Subtitle view of the "take photo" row; updatePhotoCount rewrites it after each photo that is
     * kept.
     */
    private var photoCount: TextView? = null

    companion object {
        private const val MAX_PHOTOS = 4
        private const val REQ_PHOTO = 51
    }

    override fun onBack() {
        // From the form, back reloads the list instead of closing the screen.
        if (current != null) load() else finish()
    }

    override fun load() {
        current = null
        // Hides the bottom bar while the list is shown.
        findViewById<View>(R.id.bottom_bar).visibility = View.GONE

        busy(true)
        Http.background({ Http.request("GET", "app/materiel/jour") }) { res ->
            if (!check(res)) return@background

            clear()
            val data = res!!.json() ?: return@background
            val sorties = data.optJSONArray("sorties")
            val retours = data.optJSONArray("retours")

            // Either array may be absent, and a null array counts as empty; the empty state
            // appears only when both are empty.
            if ((sorties?.length() ?: 0) == 0 && (retours?.length() ?: 0) == 0) {
                showEmpty(getString(R.string.materiel_empty), R.drawable.ic_truck)
                return@background
            }

            if ((sorties?.length() ?: 0) > 0) {
                sectionTitle(getString(R.string.departures))
                for (i in 0 until sorties!!.length()) {
                    val l = sorties.optJSONObject(i) ?: continue
                    item(l, "sortie")
                }
            }
            if ((retours?.length() ?: 0) > 0) {
                sectionTitle(getString(R.string.returns))
                for (i in 0 until retours!!.length()) {
                    val l = retours.optJSONObject(i) ?: continue
                    item(l, "retour")
                }
            }
        }
    }

    private fun item(l: JSONObject, type: String) {
        val materiel = l.optString("materiel")
        // Blank parts are dropped before joining, so a client with no number gives only the client
        // name, with no dangling " · ".
        val who = listOf(l.optString("client"), l.optString("numero"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        val row = line(
            title = materiel,
            subtitle = who,
            meta = l.optString("heure"),
            status = getString(if (type == "sortie") R.string.departure else R.string.return_label),
            statusTone = if (type == "sortie") "info" else "warning",
            extra = l.optString("compteur_label"),
            icon = R.drawable.ic_truck
        )

        l.optString("phone").takeIf { it.isNotBlank() }?.let { num ->
            lineAction(row, R.string.call, R.drawable.ic_phone) { Ui.call(this, num) }
        }

        val me = Store.me()
        // With no stored user the record action is still offered; only a user whose writable is
        // false hides it.
        val writable = me?.writable ?: true
        if (writable) {
            val label = if (type == "sortie") R.string.record_departure else R.string.record_return
            lineAction(row, label, R.drawable.ic_clipboard_check, primary = true) {
                showForm(l, type)
            }
        }
    }

    private fun showForm(l: JSONObject, type: String) {
        current = l
        movement = type
        // Deletes photos left by an earlier form, so each form starts with none.
        photos.forEach { it.delete() }
        photos.clear()

        clear()
        sectionTitle(getString(if (type == "sortie") R.string.record_departure else R.string.record_return))
        line(
            title = l.optString("materiel"),
            subtitle = listOf(l.optString("client"), l.optString("numero"))
                .filter { it.isNotBlank() }.joinToString(" · "),
            icon = R.drawable.ic_truck
        )

        formLabel(R.string.meter)
        val meter = formInput(R.string.meter_hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)

        formLabel(R.string.condition)
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val conditions = listOf(
            "bon" to R.string.condition_good,
            "usure" to R.string.condition_wear,
            "dommage" to R.string.condition_damage
        )
        // The first condition, "bon", is checked by default; each button carries its code in its
        // tag, and the save handler reads it back from there.
        conditions.forEachIndexed { i, (code, label) ->
            val btn = RadioButton(this).apply {
                // A fixed id lets a recreated screen check the same button again.
                id = label
                tag = code
                setText(label)
                textSize = 15f
                minHeight = Ui.dp(this@MaterielActivity, 44)
                isChecked = i == 0
            }
            // Width 0 with weight 1 splits the row equally among the three buttons.
            group.addView(btn, RadioGroup.LayoutParams(
                0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        list.addView(group)

        formLabel(R.string.notes)
        val notes = formInput(R.string.notes_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            .apply { minLines = 2 }

        formLabel(R.string.photos)
        val addRow = line(
            title = getString(R.string.take_photo),
            icon = R.drawable.ic_camera,
            onClick = { takePhoto() }
        )
        photoCount = addRow.findViewById<TextView>(R.id.line_subtitle)
        updatePhotoCount()

        bottomButton(R.string.save) {
            // If no button is checked the lookup gives null, and the condition falls back to
            // "bon".
            val checked = group.findViewById<RadioButton>(group.checkedRadioButtonId)
            send(l, meter.text.toString().trim(),
                (checked?.tag?.toString() ?: "bon"), notes.text.toString().trim())
        }
    }

    private fun formLabel(res: Int) =
        TextView(this, null, 0, R.style.Imz_Label).apply {
            setText(res)
            list.addView(this)
        }

    private fun formInput(hint: Int, type: Int): EditText =
        EditText(this, null, 0, R.style.Imz_Input).apply {
            setHint(hint)
            inputType = type
            // A fixed id lets a recreated screen give the field its text back.
            id = hint
            list.addView(this)
        }

    private fun updatePhotoCount() {
        photoCount?.apply {
            visibility = View.VISIBLE
            text = getString(R.string.photos_count, photos.size, MAX_PHOTOS)
        }
    }

    private fun takePhoto() {
        // The limit is checked before the camera opens, so a fifth photo only shows a toast.
        if (photos.size >= MAX_PHOTOS) {
            Ui.toast(this, getString(R.string.photos_max, MAX_PHOTOS))
            return
        }
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "materiel-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "com.dalrario.imozana.files", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Set before launch so the result can be tied to this file; it is reset to null if no
        // camera activity can be started.
        pendingPhoto = file
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQ_PHOTO)
        } catch (e: Exception) {
            pendingPhoto = null
            Ui.toast(this, R.string.camera_unavailable)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_PHOTO) {
            val file = pendingPhoto
            pendingPhoto = null
            // A cancelled capture or an empty file is deleted rather than added to photos.
            if (resultCode == Activity.RESULT_OK && file != null && file.length() > 0) {
                shrink(file)
                photos.add(file)
                updatePhotoCount()
            } else {
                file?.delete()
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Réduit et recompresse la photo en JPEG ; les erreurs sont ignorées. */
    private fun shrink(file: File) {
        runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass reads only the width and height, without loading any pixels.
            BitmapFactory.decodeFile(file.path, opts)
            var scale = 1
            // Doubles the sample size while half of the current longest side is still at least
            // 1600 px; a 4000×3000 photo gives scale 2, decoded to about 2000×1500.
            while (max(opts.outWidth, opts.outHeight) / (scale * 2) >= 1600) scale *= 2
            val bmp = BitmapFactory.decodeFile(file.path,
                BitmapFactory.Options().apply { inSampleSize = scale }) ?: return
            // Overwrites the original file with the smaller bitmap as JPEG at quality 82.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            bmp.recycle()
        }
    }

    private fun send(l: JSONObject, meter: String, condition: String, notes: String) {
        if (sending) return
        sending = true
        busy(true)
        findViewById<Button>(R.id.bottom_button).isEnabled = false

        val fields = mapOf(
            "location_id" to l.optInt("location_id").toString(),
            "type" to movement,
            "compteur" to meter,
            "etat" to condition,
            "notes" to notes
        )
        // A snapshot of photos, so that the callback deletes exactly the files that were sent.
        val files = photos.toList()

        Http.background({ Http.multipart("app/materiel/mouvement", fields, files) }) { res ->
            sending = false
            busy(false)
            findViewById<Button>(R.id.bottom_button).isEnabled = true

            // On failure the form and its photos stay in place, so the user can save again.
            if (res == null || !res.ok) {
                Ui.toast(this, Ui.errorText(this, res))
                return@background
            }

            files.forEach { it.delete() }
            photos.clear()

            val data = res.json() ?: JSONObject()
            val msg = data.optString("message").ifBlank { getString(R.string.movement_saved) }
            Ui.toast(this, msg)

            val pdf = data.optString("pdf_url")
            // Marks the home data as changed before the list reloads.
            HomeActivity.dataChanged()
            load()

            // Runs after load() has started, so the list refreshes even when a PDF opens.
            if (pdf.isNotBlank()) openPdf(pdf)
        }
    }

    // The open form, its photos and the one at the camera survive a recreated screen; the fields'
    // own state comes back through their ids.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        current?.let { outState.putString("current", it.toString()) }
        outState.putString("movement", movement)
        outState.putStringArrayList("photos", ArrayList(photos.map { it.path }))
        outState.putString("pending_photo", pendingPhoto?.path)
    }

    override fun restore(state: Bundle): Boolean {
        val l = state.getString("current") ?: return false
        showForm(JSONObject(l), state.getString("movement") ?: movement)
        state.getStringArrayList("photos")?.forEach { photos.add(File(it)) }
        updatePhotoCount()
        pendingPhoto = state.getString("pending_photo")?.let(::File)
        return true
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) photos.forEach { it.delete() }
        super.onDestroy()
    }
}
