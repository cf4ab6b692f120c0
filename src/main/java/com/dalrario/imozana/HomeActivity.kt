/*
 * Builds the app's home screen from JSON cached in Store: header, banners, KPI tiles, alerts,
 * shortcuts, quick actions, menu sections, explore tiles and public showcase cards, with different
 * content for signed-in members and for visitors. refresh fetches config, the public showcase, the
 * profile and the home payload into Store, and render then rebuilds every block from Store, so the
 * views always mirror the last saved JSON rather than a response in hand. Auth changes, resuming,
 * pull-to-refresh, agence switching and the two companion hooks all end in refresh or render.
 * Every render block clears its own container first, so repeated renders never duplicate views.
 * The activity registers itself in a weak companion reference so other code can trigger a refresh,
 * and it holds at most one member sheet and one update dialog at a time.
 */
package com.dalrario.imozana

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Back never finishes this screen (see onBack), so the instance stays alive while the task is in
 * the background and keeps receiving Auth callbacks until it is destroyed.
 */
class HomeActivity : BaseActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var inflater: LayoutInflater
    /**
     * Kept so that repeated refreshes cannot stack a second update dialog over the first.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * True from the start of refresh until its result block runs; onResume starts no new refresh
     * while it is set.
     */
    private var loading = false
    /**
     * Recorded at the start of a refresh, not at its end, from the monotonic clock, so changes to
     * the wall clock do not affect the throttle.
     */
    private var lastRefresh = 0L
    /**
     * The open member sheet, if any; its dismiss listener clears it only while it still points at
     * that same dialog.
     */
    private var proSheet: Dialog? = null

    // Cached app logo, decoded on first use.
    private var appLogo: Bitmap? = null

    /**
     * Registered in onCreate and removed in onDestroy. A login closes the sheet, whose only
     * purpose is to offer login and sign-up. The screen is redrawn at once from Store, then
     * refetched without config, which does not depend on who is signed in.
     */
    private val authListener: () -> Unit = {
        if (Auth.loggedIn) proSheet?.dismiss()
        render()
        refresh(configToo = false)
    }

    /**
     * Order matters: the weak registration comes first so the companion hooks can reach this
     * instance, the Auth listener is added before the first render, and the first refresh includes
     * config because the explore and update logic read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Weak, so a destroyed home can still be collected even if onDestroy has not yet cleared
        // it.
        current = WeakReference(this)
        inflater = LayoutInflater.from(this)
        swipe = findViewById(R.id.swipe)

        val root = findViewById<View>(R.id.root)
        systemBars(root, findViewById(R.id.header_bar), findViewById(R.id.content), false)

        // The header photo, decoded at screen width.
        val w = resources.displayMetrics.widthPixels
        findViewById<ImageView>(R.id.header_bg).setImageBitmap(Ui.bitmap(this, R.drawable.background_home, w, Ui.dp(this, 260)))

        swipe.setColorSchemeColors(getColor(R.color.brand_primary))
        // Pull-to-refresh uses the default configToo = true, so a manual pull also reloads the app
        // config.
        swipe.setOnRefreshListener { refresh() }

        Images.trim()

        findViewById<ImageButton>(R.id.bell).setOnClickListener {
            // Visitors have no notifications to show, so the bell sends them to login instead.
            if (Auth.loggedIn) Screens.open(this, "notifications")
            else WebActivity.login(this)
        }
        findViewById<ImageButton>(R.id.account).setOnClickListener { accountMenu(it) }
        findViewById<View>(R.id.agence_switch).setOnClickListener { chooseAgence() }
        findViewById<View>(R.id.pro_bar).setOnClickListener { openProSheet() }
        // The bar shares the cached app logo with the header and the sheet, so it is decoded only
        // once.
        findViewById<ImageView>(R.id.pro_bar_logo).setImageBitmap(appLogo())

        Auth.listen(authListener)
        // First drawn from whatever Store already holds, so the screen is not empty while the
        // network calls run.
        render()
        refresh(configToo = true)
        Push.refresh()
    }

    override fun onResume() {
        super.onResume()
        // The drawer can change between two visits, so the explore block is
        // rebuilt here. Counters refresh too, throttled.
        renderExplore()
        // Example: a resume 20 s after the last refresh started does nothing, while one 31 s after
        // starts a refresh without config. The whole refresh is skipped while one is still in
        // flight.
        if (!loading && SystemClock.elapsedRealtime() - lastRefresh > 30_000) refresh(configToo = false)
    }

    override fun onInsetsChanged() {
        // Lift the member bar above the navigation bar.
        val bar = findViewById<View>(R.id.pro_bar)
        // The bottom padding is 12 dp converted to pixels plus the current bottom inset, and it is
        // recomputed from scratch each time so that repeated inset changes do not add up.
        bar.setPadding(bar.paddingLeft, bar.paddingTop, bar.paddingRight, Ui.dp(this, 12) + bottomInset)
        // Keep the content above whatever the bar holds, including the padding
        // just changed: measure it on the next frame, when it is laid out.
        fitProSpacer()
    }

    override fun onDestroy() {
        // A dialog still showing when its activity goes away would leak its window.
        proSheet?.dismiss()
        updateDialog?.dismiss()
        // Stops Auth from calling render and refresh on a destroyed activity.
        Auth.unlisten(authListener)
        // Only clear the registration this activity made.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    // "Back" from here sends the app to the background.
    override fun onBack() {
        moveTaskToBack(true)
    }

    /**
     * The first block does all network work and the second runs afterwards with the views. Each
     * response is saved to Store only when it is ok and parses as JSON, so a failed or garbled
     * call keeps the previous cached body and the screen keeps showing it. Config is fetched first
     * because the visitor branch reads it. The trailing true is the work's result, which the
     * second block ignores.
     */
    fun refresh(configToo: Boolean = true) {
        loading = true
        lastRefresh = SystemClock.elapsedRealtime()
        Http.background({
            if (configToo) {
                val c = Http.request("GET", "app/config", null, false)
                // A failed config call leaves the previously stored config in place.
                if (c.ok && c.json() != null) Store.configJson = c.body
            }
            if (!Auth.loggedIn) {
                // When configToo is set, this reads the config saved a moment earlier; otherwise
                // it reads the cached one.
                val config = Store.config()
                if (config?.explore?.une == true) {
                    val u = Http.request("GET", "app/public/une", null, false)
                    if (u.ok && u.json() != null) Store.publicJson = u.body
                }
            }
            // Login state is read when the work runs, so a login or logout during the call is seen
            // here.
            if (Auth.loggedIn) {
                val me = Http.request("GET", "app/me")
                if (me.ok && me.json() != null) Store.meJson = me.body
                val home = Http.request("GET", "app/home")
                if (home.ok && home.json() != null) Store.homeJson = home.body
            }
            true
        }) {
            // Both are reset before the finishing check, so the flag and the spinner never stay
            // stuck when the activity is closing.
            loading = false
            swipe.isRefreshing = false
            // A finishing or destroyed activity must not touch its views or open dialogs.
            if (isFinishing || isDestroyed) return@background
            render()
            // Runs after render so the update gate and the permission prompt use the config and
            // profile just fetched.
            checkUpdate()
            askNotifications()
        }
    }

    /**
     * Login state and the cached JSON are read once and handed to every block. A null me or home
     * makes each member block clear itself and stop, which is how a visitor or an empty cache ends
     * up with only header, explore, public and footer content.
     */
    private fun render() {
        val me = if (Auth.loggedIn) Store.me() else null
        // A corrupt cached body becomes null instead of throwing, and the blocks that read it
        // simply stay empty.
        val home = if (Auth.loggedIn) Store.homeJson?.let { runCatching { JSONObject(it) }.getOrNull() } else null
        renderHeader(me, home)
        renderBanners(me)
        renderMember(me)
        renderKpis(home)
        renderAlerts(home)
        renderShortcuts(me)
        renderActions(home)
        renderSections(me)
        renderExplore()
        renderPublic()
        renderFooter()
    }

    // --- Header -------------------------------------------------------------

    private fun renderHeader(me: Me?, home: JSONObject?) {
        // Without an agence (visitor, or no profile yet), the header shows the app name and
        // slogan.
        val agence = me?.agence
        renderAgenceLogo(agence)
        findViewById<TextView>(R.id.agence_name).text = agence?.name ?: getString(R.string.app_name)
        findViewById<TextView>(R.id.agence_sub).text = agence?.let {
            // Example: metiers ["immobilier", "materiel"] and city "Paris" give "<immobilier
            // label> · <materiel label> · Paris". An unknown metier id appears as is, and a blank
            // city adds nothing.
            it.metiers.joinToString(" · ") { metierLabel(it) } +
                (if (it.city.isNotBlank()) " · ${it.city}" else "")
        } ?: getString(R.string.app_slogan)
        // The chevron and the tap only make sense with two or more agences; chooseAgence checks
        // the same condition again.
        findViewById<View>(R.id.agence_chevron).visibility =
            if ((me?.agences?.size ?: 0) > 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.agence_switch).isClickable = (me?.agences?.size ?: 0) > 1

        // Greeting precomputed server-side, else a local one.
        val greet = home?.optString("greeting").orEmpty()
        // Falls back to the first word of the display name: "Ana Lima" gives "Ana", and a name
        // with no space is used whole.
        findViewById<TextView>(R.id.greeting).text = when {
            greet.isNotBlank() -> greet
            me != null -> getString(R.string.hello, me.displayName.substringBefore(' '))
            else -> getString(R.string.welcome)
        }
        val date = home?.optString("date").orEmpty()
        findViewById<TextView>(R.id.date).apply {
            // The server date has only its first letter capitalized, and the line is hidden when
            // it is blank.
            text = date.replaceFirstChar { it.titlecase() }
            visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        // Uses home's "unread" when present, otherwise the profile's count, otherwise 0. Without a
        // home payload the badge stays hidden even if the profile has unread items. Example: 150
        // shows "99+", 0 hides the badge.
        val unread = home?.optInt("unread", me?.unread ?: 0) ?: 0
        findViewById<TextView>(R.id.badge).apply {
            visibility = if (unread <= 0) View.GONE else View.VISIBLE
            text = if (unread > 99) "99+" else unread.toString()
        }
    }

    // Clips the view to a rounded card background.
    private fun roundLogo(view: View, radius: Int) {
        // The outline follows the background's shape, so the clip takes the rounded corners of the
        // background set just after.
        view.outlineProvider = ViewOutlineProvider.BACKGROUND
        view.clipToOutline = true
        view.background = Ui.rounded(this, R.color.card, radius)
    }

    // Decoded once at our own size.
    private fun appLogo(): Bitmap? {
        // Decoded lazily at 96 dp square and kept in the field, so later calls return the same
        // bitmap.
        if (appLogo == null) appLogo = Ui.bitmap(this, R.drawable.logo_home, Ui.dp(this, 96), Ui.dp(this, 96))
        return appLogo
    }

    // The agence logo, its initial when it has none, the app logo without an agence.
    private fun renderAgenceLogo(agence: Agence?) {
        // Three cases: no agence shows the app logo, an agence with a logo URL loads it, and an
        // agence without one shows its initial instead of any image.
        val logo = findViewById<ImageView>(R.id.agence_logo)
        val initial = findViewById<TextView>(R.id.agence_initial)
        roundLogo(logo, 12)
        when {
            agence == null -> {
                initial.visibility = View.GONE
                logo.visibility = View.VISIBLE
                logo.tag = null
                logo.setImageBitmap(appLogo())
            }
            agence.logoUrl.isNotBlank() -> {
                initial.visibility = View.GONE
                logo.visibility = View.VISIBLE
                Images.load(logo, agence.logoUrl, 0, Ui.dp(this, 96))
            }
            else -> {
                showInitial(initial, agence.name)
                logo.visibility = View.GONE
                // Clears any earlier logo so that an old image does not come back if the view is
                // shown again for another agence.
                logo.setImageDrawable(null)
            }
        }
    }

    private fun showInitial(view: TextView, name: String) {
        view.visibility = View.VISIBLE
        view.background = Ui.rounded(this, R.color.brand_accent, 12)
        // Takes the first character after trimming, upper-cased; a blank name leaves the badge
        // empty.
        view.text = name.trim().take(1).uppercase()
    }

    /**
     * Unknown metier ids are shown exactly as received.
     */
    private fun metierLabel(id: String) = when (id) {
        "immobilier" -> getString(R.string.metier_immobilier)
        "materiel" -> getString(R.string.metier_materiel)
        else -> id
    }

    // --- Banners ------------------------------------------------------------

    private fun renderBanners(me: Me?) {
        // Cleared first, so a visitor or a recovered subscription leaves no stale banner.
        val box = findViewById<LinearLayout>(R.id.banners)
        box.removeAllViews()
        me ?: return
        // Read-only status takes precedence over the grace period, so at most one banner appears,
        // and both lead to the subscription page.
        if (!me.writable) {
            banner(box, "warning", getString(R.string.read_only_text)) {
                WebActivity.open(this, Client.section("abonnement"), getString(R.string.subscription))
            }
        } else if (me.subscriptionStatus == "grace") {
            banner(box, "warning", getString(R.string.grace_text)) {
                WebActivity.open(this, Client.section("abonnement"), getString(R.string.subscription))
            }
        }
    }

    // --- Member / lock card ------------------------------------------------

    private fun renderMember(me: Me?) {
        // Three outcomes: a member gets nothing here, a visitor with a published explore config
        // gets the slim bar, and any other visitor gets the inline login card.
        val box = findViewById<FrameLayout>(R.id.member)
        val bar = findViewById<View>(R.id.pro_bar)
        box.removeAllViews()
        // A visitor with a published drawer gets the slim bar instead of the card.
        val guestDrawer = !Auth.loggedIn && Store.config()?.explore != null
        bar.visibility = if (guestDrawer) View.VISIBLE else View.GONE
        // Called on every change of the bar's visibility, so the spacer grows or collapses with
        // it.
        fitProSpacer()
        if (Auth.loggedIn || guestDrawer) return
        // Not logged in and no published drawer either: a plain card with the
        // login buttons.
        val card = inflater.inflate(R.layout.view_login_card, box, false)
        card.findViewById<Button>(R.id.login_button).setOnClickListener { WebActivity.login(this) }
        card.findViewById<Button>(R.id.register_button).setOnClickListener {
            // The register link from config is read at click time, and the app's own register
            // route is used when config has none.
            val reg = Store.config()?.link("register").orEmpty()
            WebActivity.open(this, reg.ifEmpty { Client.route("register") }, getString(R.string.create_account), true)
        }
        box.addView(card)
    }

    // Keeps the content clear of the slim bar once it is visible.
    private fun fitProSpacer() {
        // The measurement is posted because the bar's height is only known after layout. Example:
        // a visible bar 200 px tall over a 48 px inset gives a 152 px spacer, and a hidden bar
        // gives 0.
        val bar = findViewById<View>(R.id.pro_bar)
        val spacer = findViewById<View>(R.id.pro_spacer)
        bar.post {
            // The spacer lifts the content above the bar; the inset it hides
            // behind (the navigation bar) is not content's to lift.
            val h = if (bar.visibility == View.VISIBLE) (bar.height - bottomInset).coerceAtLeast(0) else 0
            // The layout params are reassigned only on a real change, since each assignment asks
            // for a new layout.
            if (spacer.layoutParams.height != h) {
                spacer.layoutParams = spacer.layoutParams.apply { height = h }
            }
        }
    }

    // The slim bar opens the lock sheet, anchored at the bottom.
    private fun openProSheet() {
        // Prevents a second sheet when the bar is tapped again while one is open.
        if (proSheet?.isShowing == true) return
        // Inflated fresh for every opening, so the inset padding added below is applied only once
        // per view.
        val sheet = inflater.inflate(R.layout.view_pro_sheet, null)
        val dialog = Dialog(this)
        dialog.setContentView(sheet)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            // Drawn edge to edge: the sheet reaches the very bottom and lifts
            // its content above the navigation bar.
            if (Build.VERSION.SDK_INT >= 30) {
                setDecorFitsSystemWindows(false)
                @Suppress("DEPRECATION")
                navigationBarColor = Color.TRANSPARENT
            }
            // A transparent window background leaves only the sheet's own drawing visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full width, as tall as the sheet's content, pinned to the bottom by the gravity
            // below.
            setLayout(
                MATCH_PARENT,
                WRAP_CONTENT,
            )
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.Imz_SheetAnim)
            // Dim the home behind the sheet.
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.45f)
        }
        sheet.setPadding(sheet.paddingLeft, sheet.paddingTop, sheet.paddingRight, sheet.paddingBottom + bottomInset)

        val logo = sheet.findViewById<ImageView>(R.id.sheet_logo)
        logo.setImageBitmap(appLogo())
        roundLogo(logo, 14)
        sheet.findViewById<Button>(R.id.login_button).setOnClickListener {
            dialog.dismiss()
            WebActivity.login(this)
        }
        sheet.findViewById<Button>(R.id.register_button).setOnClickListener {
            dialog.dismiss()
            val reg = Store.config()?.link("register").orEmpty()
            WebActivity.open(this, reg.ifEmpty { Client.route("register") }, getString(R.string.create_account), true)
        }
        // With no demo link in config, the demo block is hidden and its button cannot be reached.
        val demo = Store.config()?.link("demo").orEmpty()
        sheet.findViewById<View>(R.id.demo_block).visibility =
            if (demo.isNotBlank()) View.VISIBLE else View.GONE
        // An eye tinted with the accent color.
        sheet.findViewById<Button>(R.id.demo_button).apply {
            setCompoundDrawablesRelative(
                getDrawable(R.drawable.ic_eye)?.mutate()?.apply {
                    setTint(getColor(R.color.brand_accent))
                    val s = Ui.dp(this@HomeActivity, 20)
                    // setCompoundDrawablesRelative uses the drawable's own bounds, so a 20 dp
                    // square is set here or the icon would not show.
                    setBounds(0, 0, s, s)
                },
                null, null, null,
            )
        }
        sheet.findViewById<Button>(R.id.demo_button).setOnClickListener {
            dialog.dismiss()
            WebActivity.open(this, demo, getString(R.string.try_demo), true)
        }

        // Dragging the sheet down closes it.
        sheetDrag(sheet, dialog)

        // A late dismissal of an older sheet must not clear the reference to a newer one.
        dialog.setOnDismissListener { if (proSheet === dialog) proSheet = null }
        proSheet = dialog
        dialog.show()
    }

    /**
     * The sheet follows the finger downward only. On release it is dismissed if it moved more than
     * a quarter of its height, otherwise it slides back in 160 ms. Touches that child views handle
     * themselves never reach this listener.
     */
    private fun sheetDrag(sheet: View, dialog: Dialog) {
        var startY = 0f
        var dragging = false
        sheet.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = event.rawY; dragging = true; true }
                MotionEvent.ACTION_MOVE -> {
                    // Upward drags are clamped to 0, so the sheet cannot be pulled above its
                    // resting place.
                    if (dragging) v.translationY = (event.rawY - startY).coerceAtLeast(0f)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    // Example: on an 800 px sheet, a 250 px drag (over 200) dismisses it, while
                    // 150 px snaps it back.
                    if (v.translationY > v.height / 4f) dialog.dismiss()
                    else {
                        v.animate().translationY(0f).setDuration(160).start()
                        // A tap, not a nudge: let the buttons react.
                        if (event.actionMasked == MotionEvent.ACTION_UP &&
                            Math.abs(event.rawY - startY) < Ui.dp(this, 6)) v.performClick()
                    }
                    true
                }
                else -> false
            }
        }
    }

    // --- KPIs ---------------------------------------------------------------

    // Equal weights on both axes so the tiles share the grid space evenly.
    private fun gridParams() = GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED, 1f),
        GridLayout.spec(GridLayout.UNDEFINED, 1f),
    ).apply {
        // A zero width lets the column weight alone size each tile, with 5 dp margins on every
        // side.
        width = 0
        val m = Ui.dp(this@HomeActivity, 5)
        setMargins(m, m, m, m)
    }

    /**
     * A missing home or "kpis" array leaves the grid empty; entries that are not objects are
     * skipped.
     */
    private fun renderKpis(home: JSONObject?) {
        val grid = findViewById<GridLayout>(R.id.kpis)
        grid.removeAllViews()
        val list = home?.optJSONArray("kpis") ?: return
        for (i in 0 until list.length()) {
            val k = list.optJSONObject(i) ?: continue
            val v = inflater.inflate(R.layout.item_kpi, grid, false)
            v.findViewById<TextView>(R.id.kpi_label).text = k.optString("label")
            v.findViewById<TextView>(R.id.kpi_value).apply {
                text = k.optString("value")
                // Only the "danger" tone changes the value's color; any other tone keeps the
                // layout's default.
                if (k.optString("tone") == "danger") setTextColor(getColor(R.color.danger))
            }
            v.findViewById<TextView>(R.id.kpi_sub).apply {
                text = k.optString("sub")
                visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            v.findViewById<ImageView>(R.id.kpi_icon).setImageResource(Icons.of(k.optString("icon")))
            val url = k.optString("url")
            // A tile without a URL gets no click handler.
            if (url.isNotBlank()) v.setOnClickListener { WebActivity.open(this, url, k.optString("label")) }
            grid.addView(v, gridParams())
        }
    }

    // --- Alerts -------------------------------------------------------------

    private fun banner(box: LinearLayout, type: String, message: String, click: (() -> Unit)?) {
        // Unknown types use the info colors. The icon is a check for "success", the info icon for
        // "info", and the alert icon for every other type.
        val v = inflater.inflate(R.layout.item_alert, box, false)
        val (fg, bg) = when (type) {
            "success" -> R.color.success to R.color.success_bg
            "error" -> R.color.danger to R.color.danger_bg
            "warning" -> R.color.warning to R.color.warning_bg
            else -> R.color.info to R.color.info_bg
        }
        v.background = Ui.rounded(this, bg, 12)
        v.findViewById<TextView>(R.id.alert_text).apply {
            text = message
            setTextColor(getColor(fg))
        }
        v.findViewById<ImageView>(R.id.alert_icon).apply {
            setImageResource(if (type == "success") R.drawable.ic_check else if (type == "info") R.drawable.ic_info else R.drawable.ic_alert)
            imageTintList = ColorStateList.valueOf(getColor(fg))
        }
        // Only clickable banners show a chevron; the rest are plain rows with no click handler.
        if (click != null) {
            v.findViewById<ImageView>(R.id.alert_chevron).apply {
                visibility = View.VISIBLE
                imageTintList = ColorStateList.valueOf(getColor(fg))
            }
            v.setOnClickListener { click() }
        }
        box.addView(v)
    }

    /**
     * Each alert's URL, when present, becomes its click target; a missing type falls back to the
     * info style in banner.
     */
    private fun renderAlerts(home: JSONObject?) {
        val box = findViewById<LinearLayout>(R.id.alerts)
        box.removeAllViews()
        val list = home?.optJSONArray("alerts") ?: return
        for (i in 0 until list.length()) {
            val a = list.optJSONObject(i) ?: continue
            val url = a.optString("url")
            banner(box, a.optString("type"), a.optString("message"),
                if (url.isNotBlank()) ({ WebActivity.open(this, url) }) else null)
        }
    }

    // --- Shortcuts grid -----------------------------------------------------

    private fun tile(grid: GridLayout, label: String, icon: Int, colorRes: Int = R.color.accent_text, badge: Int = 0, click: () -> Unit) {
        // A positive badge is appended to the label, e.g. "Tasks" with badge 3 reads "Tasks (3)".
        // The icon circle and the icon tint share colorRes.
        val v = inflater.inflate(R.layout.item_tile, grid, false)
        v.findViewById<TextView>(R.id.tile_label).text = if (badge > 0) "$label ($badge)" else label
        v.findViewById<FrameLayout>(R.id.tile_icon_bg).background = Ui.softCircle(this, colorRes)
        v.findViewById<ImageView>(R.id.tile_icon).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(getColor(colorRes))
        }
        v.setOnClickListener { click() }
        grid.addView(v, gridParams())
    }

    private fun renderShortcuts(me: Me?) {
        val grid = findViewById<GridLayout>(R.id.shortcuts)
        grid.removeAllViews()
        // "home" and "notifications" are removed because this screen and the bell already cover
        // them; an empty result also hides the section title.
        val items = (me?.native ?: emptyList())
            .filter { it.id != "home" && it.id != "notifications" } // home = this page, bell already
        findViewById<View>(R.id.shortcuts_title).visibility =
            if (items.isEmpty()) View.GONE else View.VISIBLE
        for (s in items) {
            // Entries of the "materiel" metier get their own tint, and all others the accent.
            val color = if (s.metier == "materiel") R.color.materiel_text else R.color.accent_text
            tile(grid, s.label, Icons.of(s.icon), color) { Screens.open(this, s.id) }
        }
    }

    // --- Quick actions full width below the grid ----------------------------

    private fun renderActions(home: JSONObject?) {
        // Cleared first; an absent or empty array returns before any row is built.
        val box = findViewById<LinearLayout>(R.id.actions)
        box.removeAllViews()
        val list = home?.optJSONArray("actions") ?: return
        if (list.length() == 0) return
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (i in 0 until list.length()) {
            val a = list.optJSONObject(i) ?: continue
            val primary = a.optBoolean("primary")
            // The style resource passed as defStyleRes makes primary actions look filled and the
            // rest light.
            val b = Button(
                this, null, 0,
                if (primary) R.style.Imz_Button else R.style.Imz_Button_Light,
            ).apply {
                text = a.optString("label")
                setCompoundDrawablesRelativeWithIntrinsicBounds(Icons.of(a.optString("icon")), 0, 0, 0)
                compoundDrawablePadding = Ui.dp(this@HomeActivity, 8)
                compoundDrawableTintList = ColorStateList.valueOf(
                    getColor(if (primary) R.color.brand_on_primary else R.color.accent_text),
                )
                setOnClickListener {
                    val nativeId = a.optString("native")
                    // Prefers the native screen when the action names one and the current profile,
                    // read at click time, has it; otherwise it opens the action's URL in the web
                    // view.
                    if (nativeId.isNotBlank() && Store.me()?.hasNative(nativeId) == true) Screens.open(this@HomeActivity, nativeId)
                    else WebActivity.open(this@HomeActivity, a.optString("url"), a.optString("label"))
                }
            }
            // Each button fills the width at 48 dp high, 10 dp below the previous one.
            row.addView(b, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@HomeActivity, 10) })
        }
        box.addView(row)
    }

    // --- Sections (business metier menu) ------------------------------------

    private fun renderSections(me: Me?) {
        val box = findViewById<LinearLayout>(R.id.sections)
        box.removeAllViews()
        me ?: return
        // Insertion order sets the section order: the general group under the key "" first, then
        // named groups in API order, then groups that only appear in the menu. Re-assigning an
        // existing key changes its label but keeps its position.
        val order = LinkedHashMap<String, String>()
        order[""] = getString(R.string.section_general)
        for ((k, l) in me.groups) order[k] = l
        // Fallback for any group the API did not name (defensive).
        val extra = me.menu.map { it.group }.distinct().filter { it !in order }
        // Example: groups {"ventes": "Ventes"} and menu groups "", "stock", "ventes" give the
        // order "", "ventes", "stock", the last titled "Stock".
        for (k in extra) order[k] = k.replaceFirstChar { it.titlecase() }
        for (key in order.keys) {
            val items = me.menu.filter { it.group == key }
            // Groups with no menu items produce no title and no grid.
            if (items.isEmpty()) continue
            box.addView(TextView(this, null, 0, R.style.Imz_SectionTitle).apply {
                text = order[key]
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = Ui.dp(this@HomeActivity, 22); bottomMargin = Ui.dp(this@HomeActivity, 6)
                }
            })
            // Three tiles per row; menu items show their badge count and open their URL in the web
            // view.
            val grid = GridLayout(this).apply { columnCount = 3 }
            for (s in items) {
                val color = if (s.metier == "materiel") R.color.materiel_text else R.color.accent_text
                tile(grid, s.label, Icons.of(s.icon), color, s.badge) { WebActivity.open(this, s.url, s.label) }
            }
            box.addView(grid)
        }
    }

    // --- Explore ------------------------------------------------------------

    // Explore tiles from the app config: below the member content, or on top
    // for a visitor, followed by the followed agences.
    private fun renderExplore() {
        // Also run from onResume. Both containers are cleared first, so a login or logout moves
        // the block between top and bottom without leaving a copy behind.
        val top = findViewById<LinearLayout>(R.id.explore_top)
        val bottom = findViewById<LinearLayout>(R.id.explore_bottom)
        top.removeAllViews()
        bottom.removeAllViews()
        // Without an explore config nothing is shown here, not even the followed agences.
        val explore = Store.config()?.explore ?: return
        // Visitors see the block above the rest with an intro line; members see it at the bottom.
        val box = if (Auth.loggedIn) bottom else top
        box.addView(TextView(this, null, 0, R.style.Imz_SectionTitle).apply {
            setText(if (Auth.loggedIn) R.string.explore else R.string.explore_title)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@HomeActivity, if (Auth.loggedIn) 22 else 14)
            }
        })
        if (!Auth.loggedIn) {
            box.addView(TextView(this).apply {
                setText(R.string.explore_text)
                textSize = 14f
                setTextColor(getColor(R.color.ink_2))
                setPadding(0, Ui.dp(this@HomeActivity, 2), 0, Ui.dp(this@HomeActivity, 4))
            })
        }
        val grid = GridLayout(this).apply { columnCount = 3 }
        if (explore.annonces) tile(grid, getString(R.string.explore_annonces), R.drawable.ic_house) { ExploreActivity.open(this, ExploreActivity.TAB_ANNONCES) }
        if (explore.materiel) tile(grid, getString(R.string.explore_materiel), R.drawable.ic_truck, R.color.materiel_text) { ExploreActivity.open(this, ExploreActivity.TAB_MATERIEL) }
        if (explore.agences) tile(grid, getString(R.string.explore_agences), R.drawable.ic_store) { ExploreActivity.open(this, ExploreActivity.TAB_AGENCES) }
        box.addView(grid)

        // Followed agences come from Store and are listed even for visitors.
        val followed = Store.followed()
        if (followed.isEmpty()) return
        box.addView(TextView(this).apply {
            setText(R.string.explore_followed)
            textSize = 15f
            setTextColor(getColor(R.color.ink_2))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, Ui.dp(this@HomeActivity, 14), 0, 0)
        })
        // Only the first three are listed. Example: five followed agences give three rows plus the
        // "see all" button.
        for (a in followed.take(3)) {
            val v = inflater.inflate(R.layout.item_line, box, false)
            v.findViewById<TextView>(R.id.line_title).text = a.name
            v.findViewById<TextView>(R.id.line_subtitle).apply {
                text = a.city; visibility = if (a.city.isBlank()) View.GONE else View.VISIBLE
            }
            v.findViewById<View>(R.id.line_value).visibility = View.GONE
            v.findViewById<View>(R.id.line_meta).visibility = View.GONE
            v.findViewById<ImageView>(R.id.line_icon).apply {
                setImageResource(R.drawable.ic_bookmark)
                visibility = View.VISIBLE
            }
            v.setOnClickListener { ExploreActivity.agency(this, a.slug, a.name) }
            box.addView(v)
        }
        // The button appears only when some agences were left out of the list.
        if (followed.size > 3) {
            box.addView(Button(this, null, 0, R.style.Imz_Button_Light).apply {
                setText(R.string.see_all)
                setOnClickListener { ExploreActivity.open(this@HomeActivity, ExploreActivity.TAB_FOLLOWED) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@HomeActivity, 10) })
        }
    }

    // "À la une" sections for visitors: horizontally scrolling cards per section.
    private fun renderPublic() {
        val box = findViewById<LinearLayout>(R.id.public_sections)
        box.removeAllViews()
        // Only visitors see these sections, and only when config enables them.
        if (Auth.loggedIn || Store.config()?.explore?.une != true) return
        // The return inside the lambda leaves renderPublic itself when nothing is cached; a
        // malformed body or a missing "sections" array also ends here.
        val sections = runCatching { JSONObject(Store.publicJson ?: return) }
            .getOrNull()?.optJSONArray("sections") ?: return
        for (i in 0 until sections.length()) {
            val s = sections.optJSONObject(i) ?: continue
            val items = s.optJSONArray("items") ?: JSONArray()
            // A section with no items gets no header and no scroller.
            if (items.length() == 0) continue
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                setPadding(0, Ui.dp(this@HomeActivity, 22), 0, Ui.dp(this@HomeActivity, 2))
                addView(TextView(this@HomeActivity).apply {
                    text = s.optString("title"); textSize = 19f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(getColor(R.color.ink))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // "See all" appears only when "more" is set; "materiel" opens the materiel list
                // and any other value opens listings.
                s.optString("more").takeIf { it.isNotBlank() }?.let { more ->
                    addView(TextView(this@HomeActivity).apply {
                        setText(R.string.see_all); textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(getColor(R.color.accent_text))
                        setPadding(Ui.dp(this@HomeActivity, 10), Ui.dp(this@HomeActivity, 8), 0, Ui.dp(this@HomeActivity, 4))
                        setOnClickListener { ExploreActivity.open(this@HomeActivity,
                            if (more == "materiel") ExploreActivity.TAB_MATERIEL else ExploreActivity.TAB_ANNONCES) }
                    })
                }
            })
            s.optString("subtitle").takeIf { it.isNotBlank() }?.let { sub ->
                box.addView(TextView(this).apply {
                    text = sub; textSize = 14f
                    setTextColor(getColor(R.color.ink_2))
                })
            }
            // The title row and the optional subtitle sit above each section's horizontal row of
            // cards.
            box.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                clipToPadding = false
                addView(LinearLayout(this@HomeActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, Ui.dp(this@HomeActivity, 10), Ui.dp(this@HomeActivity, 4), Ui.dp(this@HomeActivity, 4))
                    for (j in 0 until items.length()) {
                        // The row is passed in so publicCard can count the cards already added;
                        // items that are not objects are skipped.
                        addView(publicCard(items.optJSONObject(j) ?: continue, this))
                    }
                })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    // One native card: photo, then kind, title, location, price, agency.
    private fun publicCard(o: JSONObject, parent: LinearLayout): View {
        // The card kind decides which field feeds the label line, where the location comes from,
        // and the placeholder icon.
        val materiel = o.optString("kind") == "materiel"
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            clipToOutline = true
            isClickable = true
            isFocusable = true
            setOnClickListener { WebActivity.open(this@HomeActivity, o.optString("url"),
                o.optString("title")) }
        }
        card.addView(FrameLayout(this).apply {
            addView(ImageView(this@HomeActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(getColor(R.color.line))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                val url = o.optString("cover_url")
                // Without a cover, a tinted house or truck icon is centered on the placeholder
                // color instead of loading an image.
                if (url.isBlank()) {
                    scaleType = ImageView.ScaleType.CENTER
                    imageTintList = ColorStateList.valueOf(getColor(R.color.ink_3))
                    setImageResource(if (materiel) R.drawable.ic_truck else R.drawable.ic_house)
                } else Images.load(this, url, 0, Ui.dp(this@HomeActivity, 460))
            }, FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@HomeActivity, 132)))
            // Sponsored items get a small badge over the top-left corner of the photo.
            if (o.optBoolean("sponsored")) addView(TextView(this@HomeActivity).apply {
                setText(R.string.sponsored)
                textSize = 10.5f
                isAllCaps = true
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColor(R.color.warning))
                background = Ui.rounded(this@HomeActivity, R.color.warning_bg, 6)
                setPadding(Ui.dp(this@HomeActivity, 7), Ui.dp(this@HomeActivity, 2), Ui.dp(this@HomeActivity, 7), Ui.dp(this@HomeActivity, 2))
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                setMargins(Ui.dp(this@HomeActivity, 8), Ui.dp(this@HomeActivity, 8), 0, 0)
            })
        })
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@HomeActivity, 12), Ui.dp(this@HomeActivity, 8), Ui.dp(this@HomeActivity, 12), Ui.dp(this@HomeActivity, 10))
            // Blank values add no line, so card heights differ; only the title may take two lines,
            // and every line ends with an ellipsis when cut.
            fun line(text: String, size: Float, color: Int, bold: Boolean = false, lines: Int = 1) {
                if (text.isBlank()) return
                addView(TextView(this@HomeActivity).apply {
                    setText(text); textSize = size; maxLines = lines
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setTextColor(getColor(color))
                    if (bold) setTypeface(typeface, Typeface.BOLD)
                })
            }
            line(o.optString(if (materiel) "categorie_label" else "type_label").uppercase(), 11f, R.color.ink_3, true)
            line(o.optString("title"), 15f, R.color.ink, true, 2)
            // Materiel shows the agency's city; other items show their own "place".
            line(if (materiel) o.optJSONObject("agence")?.optString("city").orEmpty() else o.optString("place"), 13f, R.color.ink_2)
            line(o.optString("price_label"), 14f, R.color.accent_text, true)
            line(o.optJSONObject("agence")?.optString("name").orEmpty(), 12f, R.color.ink_3)
            // The verified badge, only when set.
            if (o.optJSONObject("agence")?.optBoolean("verified") == true) {
                (getChildAt(childCount - 1) as? TextView)?.let { Ui.verified(it, true) }
            }
        })
        // Cards are 230 dp wide and as tall as the row. childCount is read before this card is
        // added, so only the cards after the first get the 12 dp start gap.
        card.layoutParams = LinearLayout.LayoutParams(Ui.dp(this, 230), MATCH_PARENT).apply {
            if (parent.childCount > 0) marginStart = Ui.dp(this@HomeActivity, 12)
        }
        return card
    }

    // --- Footer -------------------------------------------------------------

    private fun renderFooter() {
        // Blank entries are dropped, so an empty signature leaves only the version line.
        findViewById<TextView>(R.id.footer).text = listOf(
            getString(R.string.developer_signature),
            getString(R.string.version, BuildConfig.VERSION_NAME),
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    // --- Agence switcher ----------------------------------------------------

    private fun chooseAgence() {
        // Needs a profile with at least two agences, the same condition that shows the chevron.
        val me = Store.me() ?: return
        if (me.agences.size < 2) return
        val names = me.agences.map { it.name + (if (it.city.isNotBlank()) " — ${it.city}" else "") }.toTypedArray()
        // Pre-selects the active agence; -1, when none matches, leaves nothing checked.
        val current = me.agences.indexOfFirst { it.id == me.agence?.id }
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_agence)
            .setSingleChoiceItems(names, current) { dialog, which ->
                dialog.dismiss()
                val target = me.agences[which]
                // Picking the active agence only closes the dialog.
                if (target.id == me.agence?.id) return@setSingleChoiceItems
                swipe.isRefreshing = true
                // The switch is posted with the target id, and the second block receives the
                // response, or null.
                Http.background({ Http.request("POST", "app/agences/active", JSONObject().put("business_id", target.id)) },
                    { res ->
                        if (res?.ok == true) {
                            // The response body becomes the new profile, and the home payload is
                            // dropped so the previous agence's KPIs and alerts are not shown while
                            // the refresh runs.
                            Store.meJson = res.body
                            // The spinner stays on through the refresh, whose result block turns
                            // it off.
                            Store.homeJson = null
                            Ui.toast(this, getString(R.string.agence_switched, target.name))
                            refresh(configToo = false)
                        } else {
                            // On failure the spinner is stopped here, because no refresh follows.
                            swipe.isRefreshing = false
                            Ui.toast(this, Ui.errorText(this, res))
                        }
                    })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // --- Account menu -------------------------------------------------------

    private fun accountMenu(anchor: View) {
        // Item ids are not in display order: the listener maps each id to its action and ignores
        // id 0, the disabled name row. Theme (8) and share (4) use the same ids in both menus.
        val popup = PopupMenu(this, anchor)
        val config = Store.config()
        if (Auth.loggedIn) {
            val me = Store.me()
            if (me != null) popup.menu.add(0, 0, 0, me.displayName + (if (me.roleLabel.isNotBlank()) " — ${me.roleLabel}" else "")).isEnabled = false
            popup.menu.add(0, 1, 1, R.string.account)
            // Agence management is offered to owners, and also when no profile is cached.
            if (me == null || me.isOwner) popup.menu.add(0, 2, 2, R.string.my_agences)
            popup.menu.add(0, 3, 3, R.string.devices)
            popup.menu.add(0, 8, 4, R.string.theme)
            popup.menu.add(0, 4, 5, R.string.share_app)
            popup.menu.add(0, 5, 6, R.string.sign_out)
        } else {
            popup.menu.add(0, 6, 0, R.string.sign_in)
            popup.menu.add(0, 7, 1, R.string.create_account)
            popup.menu.add(0, 8, 2, R.string.theme)
            popup.menu.add(0, 4, 4, R.string.share_app)
        }
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                // Each web target comes from a config link when one exists, otherwise from a fixed
                // client section or route.
                1 -> WebActivity.open(this, config?.link("account").orEmpty().ifEmpty { Client.section("mon-compte") }, getString(R.string.account))
                2 -> WebActivity.open(this, config?.link("agences").orEmpty().ifEmpty { Client.section("agences") }, getString(R.string.my_agences))
                3 -> WebActivity.open(this, config?.link("devices").orEmpty().ifEmpty { Client.section("appareils") }, getString(R.string.devices))
                4 -> shareApp()
                5 -> confirmLogout()
                6 -> WebActivity.login(this)
                7 -> WebActivity.open(this, config?.link("register").orEmpty().ifEmpty { Client.route("register") }, getString(R.string.create_account), true)
                8 -> chooseTheme()
            }
            true
        }
        popup.show()
    }

    /**
     * After logout the screen is redrawn at once from the now signed-out state.
     */
    private fun confirmLogout() {
        Ui.confirm(this, getString(R.string.sign_out_confirm), R.string.sign_out) {
            Auth.logout { Ui.toast(this, R.string.signed_out); render() }
        }
    }

    private fun shareApp() {
        // Falls back to the app's store listing when config has no store URL.
        val store = Store.config()?.storeUrl.orEmpty()
            .ifEmpty { "https://play.google.com/store/apps/details?id=com.dalrario.imozana" }
        Ui.share(this, getString(R.string.share_text, getString(R.string.app_name)), store)
    }

    // --- Version gate & notifications --------------------------------------

    private fun checkUpdate() {
        // Nothing happens without config or when its minVersionCode is 1 or less; the dialog is
        // reused while it is showing.
        val config = Store.config() ?: return
        if (config.minVersionCode <= 1) return
        if (updateDialog?.isShowing == true) return
        // The dialog cannot be cancelled, so its only exit is the update button.
        updateDialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_text)
            .setCancelable(false)
            .setPositiveButton(R.string.update_button) { _, _ ->
                val uri = Uri.parse(config.storeUrl.ifEmpty { "https://play.google.com/store/apps/details?id=com.dalrario.imozana" })
                Ui.openExternal(this, uri)
                // Home closes after the store opens, which keeps the user from continuing past the
                // gate.
                finish()
            }
            .show()
    }

    private fun askNotifications() {
        // Only signed-in users are asked, on Android 13 or later, when config enables push and the
        // permission is not yet granted.
        if (!Auth.loggedIn || Store.askedNotifications) return
        if (Build.VERSION.SDK_INT < 33) return
        if (Store.config()?.push != true) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // The flag is set before the request, so even a dismissed prompt is never shown again.
        Store.askedNotifications = true
        // Asked once and for all, after the UI is ready.
        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
    }

    /**
     * Matched on the request code used by askNotifications.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_NOTIFICATIONS) Push.refresh() // refreshed whatever the answer
    }

    companion object {
        /**
         * The code that ties the permission result back to askNotifications.
         */
        private const val REQ_NOTIFICATIONS = 12

        // The running home, if any, refreshed from elsewhere in the app.
        private var current: WeakReference<HomeActivity>? = null

        /**
         * A full refresh, config included, of the live home; does nothing when no home is
         * registered.
         */
        fun dataChanged() {
            Http.onMain { current?.get()?.refresh() }
        }

        /**
         * Lighter than dataChanged: the config is not reloaded.
         */
        fun unreadChanged() {
            Http.onMain { current?.get()?.refresh(configToo = false) }
        }
    }
}
