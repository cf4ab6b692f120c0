/*
 * Shared Android helpers that screens call without keeping state between calls. They convert dp to
 * pixels, build tinted drawables, decode downsampled bitmaps, open external apps, map failed
 * requests to localized text, and rebuild a context with language and night-mode settings.
 * openExternal is the one route out of the app: call and whatsapp build a URI and pass it there.
 * When no app accepts an intent URI, openExternal may call itself again with that URI's fallback.
 */
package com.dalrario.imozana

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/** Small, shared Android helpers used across screens. */
internal object Ui {

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel. At density 2.75, 3 dp
     * gives 8.25 + 0.5 = 8.75, which becomes 8, and 4 dp gives 11.
     */
    fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Resource messages show briefly; the String overload below shows them for longer.
     */
    fun toast(ctx: Context, res: Int) =
        Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show()

    fun toast(ctx: Context, text: String) =
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()

    /** True when [color] is a light shade. */
    fun isLight(color: Int): Boolean {
        val r = Color.red(color) / 255.0
        val g = Color.green(color) / 255.0
        val b = Color.blue(color) / 255.0
        // Green counts most and blue least. The cutoff is 0.6, so white (1.0) and pure green
        // (0.7152) are light, while pure red (0.2126) is not.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b > 0.6
    }

    /** Soft, mostly transparent circle in the given colour (brand colour by default). */
    fun softCircle(ctx: Context, colorRes: Int = R.color.brand_primary): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            val c = ctx.getColor(colorRes)
            // Keeps only the RGB channels of the resolved colour and swaps in a fixed low alpha.
            setColor(Color.argb(0x1C, Color.red(c), Color.green(c), Color.blue(c)))
        }

    /** Rounded solid drawable. */
    fun rounded(ctx: Context, colorRes: Int, radiusDp: Int = 12): GradientDrawable =
        GradientDrawable().apply {
            setColor(ctx.getColor(colorRes))
            // The radius is given in dp and converted here, so corners look the same on every
            // density.
            cornerRadius = dp(ctx, radiusDp).toFloat()
        }

    /**
     * Decode a drawable resource already downscaled to roughly [maxW]x[maxH] (never upscaled).
     * Returns null when decoding fails.
     */
    fun bitmap(ctx: Context, res: Int, maxW: Int, maxH: Int): Bitmap? = runCatching {
        // The first pass reads only the dimensions and allocates no pixels. inScaled is off so the
        // sizes are the raw file sizes, not sizes scaled for screen density.
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        BitmapFactory.decodeResource(ctx.resources, res, bounds)
        var sample = 1
        // Doubles the sample while halving again still leaves both sides at or above the limits.
        // For 2000x1000 with limits 400x300, sample 2 is taken, but sample 4 would give a height
        // of 250, so the decode is 1000x500. The limits are expected to be positive.
        while (bounds.outWidth / (sample * 2) >= maxW && bounds.outHeight / (sample * 2) >= maxH) {
            sample *= 2
        }
        // Any exception in either pass is caught by runCatching and turns into null.
        BitmapFactory.decodeResource(
            ctx.resources, res,
            BitmapFactory.Options().apply { inScaled = false; inSampleSize = sample }
        )
    }.getOrNull()

    /**
     * Hand a URI to the platform to open externally. Returns true only when an app
     * actually took it.
     */
    fun openExternal(ctx: Context, uri: Uri): Boolean {
        val intent = when {
            uri.scheme.equals("intent", ignoreCase = true) -> {
                // If the intent URI does not parse, the result is null and the method returns
                // false.
                val parsed = runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }
                    .getOrNull()
                // Drop any explicit component and selector so the parsed intent can only
                // resolve as an ordinary browsable one.
                parsed?.apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            }
            // mailto opens a compose screen and tel only opens the dialer; no call is placed.
            uri.scheme.equals("mailto", ignoreCase = true) ->
                Intent(Intent.ACTION_SENDTO, uri)
            uri.scheme.equals("tel", ignoreCase = true) ->
                Intent(Intent.ACTION_DIAL, uri)
            else -> Intent(Intent.ACTION_VIEW, uri)
        } ?: return false
        return try {
            // NEW_TASK lets a context that is not an Activity start the intent.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: ActivityNotFoundException) {
            // The fallback extra only appears on intents parsed from intent: URIs. The fallback
            // goes through this same method, so its own scheme rules and fallback apply.
            val fallback = intent.getStringExtra("browser_fallback_url")
            // The error toast only appears when there is no fallback. A SecurityException returns
            // false without a toast.
            if (!fallback.isNullOrEmpty()) openExternal(ctx, Uri.parse(fallback)) else {
                toast(ctx, R.string.open_error); false
            }
        } catch (e: SecurityException) { false }
    }

    fun call(ctx: Context, phone: String) {
        if (phone.isBlank()) return
        // Keeps digits and '+', so "+33 6 12-34" becomes "+3361234".
        val digits = phone.filter { it.isDigit() || it == '+' }
        openExternal(ctx, Uri.parse("tel:$digits"))
    }

    fun whatsapp(ctx: Context, url: String, phone: String = "", text: String = "") {
        // A non-empty url wins. Otherwise the link is built from the digits of phone alone, with
        // '+' dropped. An empty text still leaves an empty text parameter.
        val target = if (url.isNotEmpty()) url
        else {
            val digits = phone.filter { it.isDigit() }
            if (digits.isEmpty()) return
            "https://wa.me/$digits?text=" + Uri.encode(text)
        }
        openExternal(ctx, Uri.parse(target))
    }

    fun share(ctx: Context, text: String, url: String = "") {
        // Blank parts are dropped and the rest are joined by newlines. When both are blank,
        // nothing is started.
        val payload = listOf(text, url).filter { it.isNotBlank() }.joinToString("\n")
        if (payload.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, payload)
        // A chooser with a null title makes the user pick the target every time.
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun confirm(ctx: Context, message: String, yes: Int, onYes: () -> Unit) {
        // The cancel button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Turn a failed request into localized copy. Distinguishes a read-only plan, offline,
     * a route this build does not have, and an expired session.
     */
    fun errorText(ctx: Context, res: Http.Result?): String = when {
        // The checks run in order. A null result or code 0 counts as offline before any status
        // code is read.
        res == null || res.code == 0 -> ctx.getString(R.string.offline_text)
        // For 402, the server's own message is preferred when errorMessage yields one.
        res.code == 402 -> res.errorMessage() ?: ctx.getString(R.string.read_only_text)
        res.code == 401 -> ctx.getString(R.string.session_expired)
        // Only a 404 whose JSON code is "rest_no_route" counts as a missing feature. Other 404s
        // fall through to the generic branch.
        res.code == 404 && res.json()?.optString("code") == "rest_no_route" ->
            ctx.getString(R.string.feature_unavailable)
        else -> res.errorMessage() ?: ctx.getString(R.string.error_generic)
    }

    /**
     * Rebuild a context carrying the app language and the user's night-mode choice.
     * No-op when no language is set and the theme is left on "auto".
     */
    fun localized(base: Context): Context {
        val lang = BuildConfig.APP_LANGUAGE.takeIf { it.isNotEmpty() && it != "auto" }
        // If reading the preference throws, it is treated as "auto", which leaves the theme alone.
        val night = runCatching { Store.themePref }.getOrDefault("auto").takeIf { it != "auto" }
        if (lang == null && night == null) return base
        val config = Configuration(base.resources.configuration)
        if (lang != null) {
            val locale = Locale.forLanguageTag(lang)
            // This also changes the process-wide default locale, not just the returned context.
            Locale.setDefault(locale)
            config.setLocale(locale)
        }
        if (night != null) {
            // Clears only the night bits and keeps the rest of uiMode, such as the UI mode type.
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (night == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        return base.createConfigurationContext(config)
    }

    /** Verified mark next to an agency name. */
    fun verified(view: TextView, on: Boolean) {
        val ctx = view.context
        if (!on) { view.setCompoundDrawablesRelative(null, null, null, null); return }
        // mutate() gives this view its own drawable, so setting bounds here does not resize the
        // mark in other views. A missing drawable leaves the view unchanged.
        val mark = ctx.getDrawable(R.drawable.ic_verified)?.mutate() ?: return
        // The mark is scaled to the text, so a 40 px text size gives a 42 px square.
        val s = (view.textSize * 1.05f).toInt()
        mark.setBounds(0, 0, s, s)
        view.compoundDrawablePadding = dp(ctx, 4)
        // The end slot is relative, so the mark follows the text direction in right-to-left
        // layouts.
        view.setCompoundDrawablesRelative(null, null, mark, null)
        view.contentDescription = "${view.text}, ${ctx.getString(R.string.verified_agency)}"
    }
}
