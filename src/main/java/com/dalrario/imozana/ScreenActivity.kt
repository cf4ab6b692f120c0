/*
 * Base of the native list screens, on layout activity_screen: the toolbar, a pull-to-refresh list
 * of rows (item_line), an optional search field, empty and offline states and a bottom bar.
 * Subclasses give screenId, screenTitle and load(); onReady runs once the views are bound, before
 * the first load, which a recreated screen may skip when restore brings its state back. A screen
 * that requires login, opened while signed out, sends to the login page.
 */
package com.dalrario.imozana

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

abstract class ScreenActivity : BaseActivity() {
    abstract val screenId: String
    abstract val screenTitle: Int
    open val requiresLogin = true
    abstract fun load()
    open fun titleText(): String = getString(screenTitle)
    open fun onReady() {}
    /** Brings back what [onSaveInstanceState] kept; true when that replaces the first load. */
    open fun restore(state: Bundle) = false

    /** The screen's arguments, from the "args" extra; empty without one. */
    val args: JSONObject by lazy {
        intent.getStringExtra("args")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    }
    protected lateinit var list: LinearLayout
    protected lateinit var search: EditText
    protected lateinit var actionButton: ImageButton
    protected val inflater: LayoutInflater get() = layoutInflater
    private lateinit var swipe: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requiresLogin && !Auth.loggedIn) {
            WebActivity.login(this)
            finish()
            return
        }
        setContentView(R.layout.activity_screen)
        list = findViewById(R.id.list)
        search = findViewById(R.id.search)
        swipe = findViewById(R.id.swipe)
        actionButton = toolbar(titleText()).apply { visibility = View.GONE }
        swipe.setOnRefreshListener { load() }
        findViewById<View>(R.id.offline_retry).setOnClickListener { load() }
        systemBars(findViewById(R.id.root), findViewById(R.id.toolbar), findViewById(R.id.bottom_bar), onPrimaryIsDark)
        onReady()
        if (savedInstanceState == null || !restore(savedInstanceState)) load()
    }

    /** Shows the search field; [onSearch] gets its text when the user submits. */
    protected fun enableSearch(hint: Int, onSearch: (String) -> Unit) {
        search.setHint(hint)
        search.isVisible = true
        search.setOnEditorActionListener { v, action, event ->
            val submit = action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE ||
                event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (submit) onSearch(v.text.toString().trim())
            submit
        }
    }

    protected fun busy(on: Boolean) {
        findViewById<View>(R.id.progress).isVisible = on && !swipe.isRefreshing
        if (!on) swipe.isRefreshing = false
        if (on) findViewById<View>(R.id.offline).isVisible = false
    }

    /** Empties the list and hides the empty state; the bottom bar stays as the screen set it. */
    protected fun clear() {
        list.removeAllViews()
        findViewById<View>(R.id.empty).isVisible = false
    }

    protected fun showEmpty(text: String, iconRes: Int) {
        busy(false)
        findViewById<TextView>(R.id.empty_text).text = text
        findViewById<ImageView>(R.id.empty_icon).setImageResource(iconRes)
        findViewById<View>(R.id.empty).isVisible = true
    }

    /** True when [res] is ok; otherwise ends busy and shows the error (offline panel for code 0). */
    protected fun check(res: Http.Result?): Boolean {
        busy(false)
        if (res?.ok == true) return true
        if (res == null || res.code == 0) {
            list.removeAllViews()
            findViewById<View>(R.id.offline).isVisible = true
        } else {
            clear()
            showEmpty(Ui.errorText(this, res), R.drawable.ic_alert)
        }
        return false
    }

    protected fun sectionTitle(text: String) {
        list.addView(TextView(this, null, 0, R.style.Imz_SectionTitle).apply { this.text = text })
    }

    /** A row of item_line; empty slots are hidden, and [onClick] makes it clickable. */
    protected fun line(
        title: String,
        subtitle: String = "",
        meta: String = "",
        status: String = "",
        statusTone: String = "",
        extra: String = "",
        value: String = "",
        icon: Int = 0,
        onClick: (() -> Unit)? = null,
    ): View {
        val row = inflater.inflate(R.layout.item_line, list, false)
        fun text(id: Int, s: String) = row.findViewById<TextView>(id).apply { this.text = s; isVisible = s.isNotEmpty() }
        text(R.id.line_title, title)
        text(R.id.line_subtitle, subtitle)
        text(R.id.line_meta, meta)
        text(R.id.line_note, extra)
        text(R.id.line_value, value)
        text(R.id.line_chip, status).apply {
            val (fg, bg) = when (statusTone) {
                "danger" -> R.color.danger to R.color.danger_bg
                "warning" -> R.color.warning to R.color.warning_bg
                "success" -> R.color.success to R.color.success_bg
                else -> R.color.info to R.color.info_bg
            }
            setTextColor(getColor(fg))
            background = Ui.rounded(this@ScreenActivity, bg, 6)
        }
        row.findViewById<ImageView>(R.id.line_icon).apply {
            if (icon != 0) setImageResource(icon)
            isVisible = icon != 0
        }
        row.findViewById<View>(R.id.line_actions).isVisible = false
        if (onClick != null) row.setOnClickListener { onClick() } else row.isClickable = false
        list.addView(row)
        return row
    }

    /** Adds a button to the row's actions. */
    protected fun lineAction(row: View, textRes: Int, iconRes: Int, primary: Boolean = false, onClick: () -> Unit): Button {
        val actions = row.findViewById<LinearLayout>(R.id.line_actions)
        actions.isVisible = true
        val button = Button(this, null, 0, if (primary) R.style.Imz_Button else R.style.Imz_Button_Light).apply {
            setText(textRes)
            // The icon sits above the label and the sides keep 8 dp, so each label holds on one line.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0)
            compoundDrawablePadding = Ui.dp(this@ScreenActivity, 2)
            setPaddingRelative(Ui.dp(this@ScreenActivity, 8), Ui.dp(this@ScreenActivity, 6), Ui.dp(this@ScreenActivity, 8), Ui.dp(this@ScreenActivity, 6))
            setOnClickListener { onClick() }
        }
        actions.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = Ui.dp(this@ScreenActivity, 6)
        })
        return button
    }

    protected fun bottomButton(textRes: Int, onClick: () -> Unit): Button {
        findViewById<View>(R.id.bottom_bar).isVisible = true
        return findViewById<Button>(R.id.bottom_button).apply {
            setText(textRes)
            isEnabled = true
            setOnClickListener { onClick() }
        }
    }

    protected fun openWeb(url: String, title: String) = WebActivity.open(this, url, title)

    protected fun openPdf(url: String) = WebActivity.download(this, url)
}
