/*
 * Drives one explorer screen that either browses the public catalogue by tab (property, equipment,
 * agencies, followed) or shows a single agency's vitrine when a slug is passed in the arguments.
 * onReady reads the arguments, inserts the tab and filter rows under the search bar and draws the
 * tabs. load either goes straight to fetch or, on a vitrine, first runs loadAgency, which fixes
 * the tab and slug and then calls fetch. fetch rebuilds or extends the results list from each JSON
 * page and redraws the filters from that page's facets. A generation counter shared by every load
 * lets only the newest response touch the views, and the Store's followed list feeds the follow
 * button, the agency lines and the followed tab.
 *
 * Launches ExploreActivity for URIs that argsFor maps to arguments, passing their string form
 * under the "args" extra.
 */
package com.dalrario.imozana

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import org.json.JSONArray
import org.json.JSONObject

/**
 * The public browser: listings, equipment and agencies of the catalogue, or a single agency's
 * vitrine when a slug is given (its header and its listings).
 *
 * Every card opens its page in the web view.
 */
class ExploreActivity : ScreenActivity() {
    /**
     * Screen key also used by the companion's open, agency and argsFor, so a change here must be
     * matched there.
     */
    override val screenId = "explorer"
    override val screenTitle = R.string.explore
    override val requiresLogin = false
    override fun titleText(): String {
        val name = args.optString("agence_name")
        return when {
            name.isNotBlank() -> name
            // Only the slug is known: show something while the agency loads.
            args.optString("agence").isNotBlank() -> getString(R.string.loading)
            else -> getString(R.string.explore)
        }
    }

    /**
     * Current content tab, one of the TAB_ constants; on a vitrine it may be empty until
     * loadAgency picks one.
     */
    private var tab = TAB_ANNONCES
    /**
     * Agency slug; empty means catalogue mode, non-empty means vitrine mode, and most branches
     * below switch on this.
     */
    private var slug = ""

    /**
     * Current filters, sent by fetch; query comes from the search bar, offre, categorie and ville
     * from the chips, each empty when unset.
     */
    private var query = ""
    private var offre = ""
    private var categorie = ""
    private var ville = ""
    /**
     * page is the last page requested and pages the count reported by the server; together they
     * decide whether a load-more button is shown.
     */
    private var page = 1
    private var pages = 1

    /** Increments at each load: lets stale responses resolve harmlessly. */
    private var generation = 0

    /**
     * Last agency JSON from loadAgency, used to redraw the header, the follow button and the share
     * text; stays null in catalogue mode.
     */
    private var agency: JSONObject? = null
    /**
     * Facets of the last fetched page, read by renderFilters for categories and by cityChip for
     * cities.
     */
    private var lastFacets: JSONObject? = null

    /** Offer filters from the last annonces result, kept when a later result has none. */
    private var lastOffres: JSONArray? = null

    /**
     * Built in onReady, so every method that touches them must run after it.
     */
    private lateinit var tabsRow: LinearLayout
    private lateinit var filtersRow: LinearLayout
    /**
     * The load-more button currently at the end of the list, removed before an appended page is
     * drawn.
     */
    private var moreButton: View? = null

    /**
     * Sets up the screen from its arguments; the later load, triggered outside this method, relies
     * on the rows and tab chosen here.
     */
    override fun onReady() {
        slug = args.optString("agence")
        // A blank tab on a vitrine stays empty so loadAgency can choose the first tab the agency
        // offers; in the catalogue it defaults to property listings.
        tab = args.optString("tab").ifBlank { if (slug.isNotEmpty()) "" else TAB_ANNONCES }
        offre = args.optString("offre")
        categorie = args.optString("categorie")
        ville = args.optString("ville")

        // Tabs and the filter chips, between the search bar and the results.
        val content = findViewById<LinearLayout>(R.id.content)
        // Places both rows right after the search bar: tabs at insertAt and filters one below,
        // giving search, tabs, filters, results.
        val insertAt = content.indexOfChild(search) + 1
        tabsRow = chipRow()
        filtersRow = chipRow()
        // Each row is wrapped in a scroll view, and renderTabs and renderFilters hide that wrapper
        // through the row's parent, so the wrapping is needed for their visibility toggles.
        content.addView(horizontal(tabsRow, 10), insertAt)
        content.addView(horizontal(filtersRow, 6), insertAt + 1)

        updateSearchHint()
        // A search only resets the page and refetches the current tab; the agency itself is not
        // reloaded.
        enableSearch(currentHint()) { text ->
            query = text
            reload()
        }
        // The share action only exists on a vitrine; shareAgency does nothing until the agency has
        // loaded.
        if (slug.isNotEmpty()) {
            actionButton.setImageResource(R.drawable.ic_share_2)
            actionButton.contentDescription = getString(R.string.share)
            actionButton.setOnClickListener { shareAgency() }
            actionButton.isVisible = true
        }
        // Drawn before any data: on a vitrine the agency is still null, so no tab is offered and
        // the row stays hidden until loadAgency redraws it.
        renderTabs()
    }

    /** Opened as the task root: go to the home screen rather than leaving the app. */
    override fun onBack() {
        // When another screen lies underneath, only finish runs and the user returns to it.
        if (isTaskRoot) Screens.open(this, "home")
        finish()
    }

    /**
     * The followed tab is local, so load is rerun on return; the isInitialized check skips this
     * until onReady has built the rows.
     */
    override fun onResume() {
        super.onResume()
        // The followed list may have changed while away.
        if (tab == TAB_FOLLOWED && this::tabsRow.isInitialized) load()
    }

    /**
     * Always restarts from page 1. A vitrine loads the agency first, which then calls fetch
     * itself; otherwise the current tab is fetched directly.
     */
    override fun load() {
        page = 1
        if (slug.isNotEmpty()) loadAgency() else fetch(append = false)
    }

    /**
     * Unlike load, never refetches the agency: fetch redraws the header from the cached agency
     * object.
     */
    private fun reload() {
        page = 1
        fetch(append = false)
    }

    /** Opens an agency: header, then its listings on the first tab it offers. */
    private fun loadAgency() {
        // Taking a new generation here makes any older fetch still in flight drop its result.
        val gen = ++generation
        busy(true)
        Http.background({ Http.get("app/public/agence/$slug") }) { res ->
            if (gen != generation) return@background
            // Unpublished shop: a distinct "not available" state.
            if (res != null && res.code == 404) {
                // Clears the list so no previous results remain under the offline message.
                busy(false)
                clear()
                showEmpty(getString(R.string.agence_offline), R.drawable.ic_store)
                return@background
            }
            // Stops here when check rejects the response; what it shows then is decided by that
            // method.
            if (!check(res)) return@background
            // res cannot be null past check, hence the !!; a body that is not JSON ends the load
            // silently.
            val data = res!!.json() ?: return@background
            agency = data
            findViewById<TextView>(R.id.bar_title).text = data.optString("name")
            // The agency's metiers as strings; a missing array gives an empty list.
            val metiers = data.optJSONArray("metiers")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            }.orEmpty()
            // A vitrine only offers the segments its metiers allow (immobilier / materiel): onto a tab
            // that does not exist, fall back to the first one available.
            if (tab.isEmpty() ||
                (tab == TAB_ANNONCES && !metiers.contains("immobilier")) ||
                (tab == TAB_MATERIEL && !metiers.contains("materiel"))
            ) {
                // Examples: metiers ["materiel"] with tab "annonces" gives materiel; metiers
                // ["immobilier"] with tab "materiel" gives annonces; an empty tab with no
                // "immobilier" metier also gives materiel.
                tab = if (!metiers.contains("immobilier")) TAB_MATERIEL else TAB_ANNONCES
            }
            // The server may answer with another slug: switch to it, without losing the follow.
            val canonical = data.optString("slug").ifEmpty { slug }
            // Only an entry already followed under the old slug is replaced, so an agency the user
            // does not follow is never added.
            if (canonical != slug && Store.isFollowed(slug)) {
                Store.unfollow(slug)
                Store.follow(followedFrom(data))
            }
            // From here share, follow and the slug sent by fetch all use the server's slug.
            slug = canonical
            // Keep the stored summary up to date.
            if (Store.isFollowed(slug)) Store.follow(followedFrom(data))
            // Now that metiers are known the vitrine's tabs can be drawn, then the follow button,
            // then the first page of listings.
            renderTabs()
            updateFollowButton()
            fetch(append = false)
        }
    }

    private fun fetch(append: Boolean) {
        // The followed tab never hits the network: it is drawn from the Store, which makes
        // renderFollowed the only path for that tab.
        if (tab == TAB_FOLLOWED) {
            renderFollowed()
            return
        }
        // Each fetch, first page or appended, takes its own generation, so a search typed during a
        // load-more discards the appended page.
        val gen = ++generation
        busy(true)
        // Insertion order is kept; page, q and agence are always sent, even when empty, while the
        // other keys depend on the tab.
        val params = linkedMapOf("page" to "$page", "q" to query, "agence" to slug)
        when (tab) {
            // Each tab sends only the filters it uses, so a city picked on one tab also applies
            // after switching to another that sends ville.
            TAB_AGENCES -> {
                params["ville"] = ville
            }
            TAB_ANNONCES -> {
                params["offre"] = offre
                params["ville"] = ville
            }
            TAB_MATERIEL -> {
                params["categorie"] = categorie
                // On a vitrine the city filter is not sent.
                params["ville"] = if (slug.isEmpty()) ville else ""
            }
        }
        // The followed tab returned earlier, so the else case only covers the property tab here.
        val endpoint = when (tab) {
            TAB_MATERIEL -> "app/public/materiel"
            TAB_AGENCES -> "app/public/agences"
            else -> "app/public/annonces"
        }
        // The request runs in the background and the callback is where the views are updated.
        Http.background({ Http.get(endpoint, params) }) { res ->
            if (gen != generation) return@background
            if (!check(res)) return@background
            val data = res!!.json() ?: return@background
            // A missing page count counts as a single page, which hides the load-more button.
            pages = data.optInt("pages", 1)
            lastFacets = data.optJSONObject("facets")
            // Only property results replace the offer list, and only when they carry one, so offer
            // chips survive a result without offers.
            if (tab == TAB_ANNONCES) data.optJSONArray("offres")?.let { lastOffres = it }
            // A first page rebuilds the whole list in order: agency header, filters drawn from the
            // facets just stored, then the results count.
            if (!append) {
                clear()
                agency?.let { header(it) }
                renderFilters()
                resultsLine(total = data.optInt("total"))
            } else {
                // Appending keeps the list and only drops the old load-more button so the new
                // items follow the previous ones.
                moreButton?.let { list.removeView(it) }
            }
            // Each item becomes an agency line, an equipment card or a property card by tab;
            // entries that are not objects are skipped.
            val items = data.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                when (tab) {
                    TAB_AGENCES -> agencyLine(item)
                    TAB_MATERIEL -> materielCard(item)
                    else -> annonceCard(item)
                }
            }
            // The empty state only shows on a first page with no items; an empty appended page
            // just ends the list.
            if (!append && items.length() == 0) {
                showEmpty(getString(emptyText()), when (tab) {
                    TAB_MATERIEL -> R.drawable.ic_truck
                    TAB_AGENCES -> R.drawable.ic_store
                    else -> R.drawable.ic_house
                })
            }
            // Example: on page 2 of 3 a new button is added; on page 3 of 3 moreButton becomes
            // null and the list ends.
            moreButton = if (page < pages) addMoreButton() else null
        }
    }

    /**
     * Empty-state text per tab; the followed tab has its own text in renderFollowed.
     */
    private fun emptyText(): Int = when (tab) {
        TAB_MATERIEL -> R.string.empty_materiel
        TAB_AGENCES -> R.string.empty_agences
        else -> R.string.empty_annonces
    }

    // ---- tabs and filters ----

    private fun chipRow() = LinearLayout(this).apply {
        // Rows scroll horizontally, with 16 dp of padding on both ends of the strip.
        orientation = LinearLayout.HORIZONTAL
        setPadding(Ui.dp(this@ExploreActivity, 16), 0, Ui.dp(this@ExploreActivity, 16), 0)
    }

    /**
     * The scroll bar is hidden, and marginTop sets the gap above the row in dp (10 for tabs, 6 for
     * filters).
     */
    private fun horizontal(row: LinearLayout, marginTop: Int) = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = false
        addView(row)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@ExploreActivity, marginTop)
        }
    }

    /** A pill chip: brand colours when active. */
    private fun chip(
        row: LinearLayout,
        label: String,
        active: Boolean,
        iconRes: Int = 0,
        click: () -> Unit,
    ) {
        // Chips are plain TextViews whose background, text colour and icon tint switch on the
        // active flag.
        val view = TextView(this).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER_VERTICAL
            minHeight = Ui.dp(this@ExploreActivity, 38)
            setPadding(Ui.dp(this@ExploreActivity, 14), 0, Ui.dp(this@ExploreActivity, 14), 0)
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(if (active) R.drawable.bg_chip_on else R.drawable.bg_chip)
            setTextColor(getColor(if (active) R.color.brand_on_primary else R.color.ink_2))
            if (iconRes != 0) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                compoundDrawablePadding = Ui.dp(this@ExploreActivity, 6)
                compoundDrawableTintList = ColorStateList.valueOf(
                    getColor(if (active) R.color.brand_on_primary else R.color.accent_text)
                )
            }
            setOnClickListener { click() }
        }
        val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // Only chips after the first get an 8 dp start margin, so the row begins flush with its
        // padding.
        if (row.childCount > 0) lp.marginStart = Ui.dp(this, 8)
        row.addView(view, lp)
    }

    /** Content tabs to offer (property / equipment / agencies / followed). */
    private fun renderTabs() {
        // Rebuilt from scratch each time, so active states always match the current tab.
        tabsRow.removeAllViews()
        // Configuration read from the Store; when absent, the equipment tab is still offered.
        val explore = Store.config()?.explore
        val offered = mutableListOf<Triple<String, Int, Int>>()
        if (slug.isNotEmpty()) {
            // A vitrine shows tabs only when the agency has more than one metier.
            val metiers = agency?.optJSONArray("metiers")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            }.orEmpty()
            // With one metier or none no tab is offered: loadAgency has already set the only valid
            // tab.
            if (metiers.size > 1) {
                offered += Triple(TAB_ANNONCES, R.string.agence_biens, R.drawable.ic_house)
                offered += Triple(TAB_MATERIEL, R.string.agence_materiel, R.drawable.ic_truck)
            }
        } else {
            offered += Triple(TAB_ANNONCES, R.string.explore_annonces, R.drawable.ic_house)
            if (explore == null || explore.materiel) {
                offered += Triple(TAB_MATERIEL, R.string.explore_materiel, R.drawable.ic_truck)
            }
            offered += Triple(TAB_AGENCES, R.string.explore_agences, R.drawable.ic_store)
            // The followed chip is kept while it is active, so unfollowing the last agency does
            // not remove the tab the user is on.
            if (Store.followed().isNotEmpty() || tab == TAB_FOLLOWED) {
                offered += Triple(TAB_FOLLOWED, R.string.explore_followed, R.drawable.ic_bookmark)
            }
        }
        // No tab to offer: hide the row along with its gap.
        (tabsRow.parent as View).isVisible = offered.isNotEmpty()
        // Each entry is an id, a label resource and an icon resource.
        for ((id, label, icon) in offered) {
            chip(tabsRow, getString(label), active = id == tab, iconRes = icon) {
                // Tapping the active chip does nothing, so it never triggers a reload.
                if (id == tab) return@chip
                tab = id
                // The offer, category and facets belong to the old tab and are cleared; the city
                // and the search text are kept.
                offre = ""
                categorie = ""
                lastFacets = null
                updateSearchHint()
                renderTabs()
                reload()
            }
        }
    }

    /** Filter chips for the current tab: offers or categories, and the city chip outside a vitrine. */
    private fun renderFilters() {
        // Redrawn after every first-page fetch so its choices reflect the latest facets and
        // selection.
        filtersRow.removeAllViews()
        when (tab) {
            TAB_ANNONCES -> {
                // All chip: active when no offer is chosen, and tapping it clears the offer.
                chip(filtersRow, getString(R.string.filter_all), active = offre.isEmpty()) {
                    offre = ""
                    reload()
                }
                lastOffres?.let { offres ->
                    for (i in 0 until offres.length()) {
                        val o = offres.optJSONObject(i) ?: continue
                        val id = o.optString("id")
                        chip(filtersRow, o.optString("label"), active = offre == id) {
                            // Tapping the selected offer again clears it, so each chip toggles.
                            offre = if (offre == id) "" else id
                            reload()
                        }
                    }
                }
                // On a vitrine the city chip is left out, matching fetch, which sends no city
                // there.
                if (slug.isEmpty()) cityChip()
            }
            TAB_MATERIEL -> {
                chip(filtersRow, getString(R.string.filter_all), active = categorie.isEmpty()) {
                    categorie = ""
                    reload()
                }
                lastFacets?.optJSONArray("categories")?.let { cats ->
                    for (i in 0 until cats.length()) {
                        val c = cats.optJSONObject(i) ?: continue
                        val id = c.optString("id")
                        chip(filtersRow, c.optString("label"), active = categorie == id) {
                            categorie = if (categorie == id) "" else id
                            reload()
                        }
                    }
                }
                if (slug.isEmpty()) cityChip()
            }
            // The agencies tab has no other filter, only the city chip.
            TAB_AGENCES -> cityChip()
        }
        (filtersRow.parent as View).isVisible = filtersRow.childCount > 0
    }

    /** City chip opening a choice list built from the facets of the results on hand. */
    private fun cityChip() {
        // A result without city facets counts as an empty list.
        val villes = lastFacets?.optJSONArray("villes") ?: JSONArray()
        // Example: one city in the facets and none chosen gives no chip, since there is nothing to
        // choose; once a city is chosen the chip stays so it can be cleared.
        if (villes.length() < 2 && ville.isEmpty()) return
        val label = (ville.ifEmpty { getString(R.string.filter_city) }) + " ▾"
        chip(filtersRow, label, active = ville.isNotEmpty(), iconRes = R.drawable.ic_map_pin) {
            // names and values are parallel lists: index 0 is "any city" with value "", each facet
            // adds "name (count)" and its name.
            val names = mutableListOf<CharSequence>(getString(R.string.filter_city_any))
            val values = mutableListOf("")
            for (i in 0 until villes.length()) {
                val v = villes.optJSONObject(i) ?: continue
                names += "${v.optString("name")} (${v.optInt("count")})"
                values += v.optString("name")
            }
            // A chosen city missing from the current facets gives index -1, which is coerced to 0,
            // so "any city" appears checked.
            AlertDialog.Builder(this)
                .setTitle(R.string.filter_city)
                .setSingleChoiceItems(
                    names.toTypedArray(),
                    values.indexOf(ville).coerceAtLeast(0)
                ) { dialog, which ->
                    dialog.dismiss()
                    // which indexes both lists, so picking "any city" sets ville back to "" before
                    // reloading.
                    ville = values[which]
                    reload()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * The followed tab shares the agencies hint, though updateSearchHint hides the search bar for
     * it.
     */
    private fun currentHint(): Int = when (tab) {
        TAB_MATERIEL -> R.string.explore_search_materiel
        TAB_AGENCES, TAB_FOLLOWED -> R.string.explore_search_agences
        else -> R.string.explore_search_annonces
    }

    private fun updateSearchHint() {
        search.setHint(currentHint())
        // No search on the followed tab: its list is local.
        search.isVisible = tab != TAB_FOLLOWED
    }

    // ---- item rendering ----

    private fun resultsLine(total: Int) {
        // The total is both the plural quantity and the format argument, for example 12 gives the
        // "12 results" form.
        list.addView(TextView(this).apply {
            text = resources.getQuantityString(R.plurals.explore_results, total, total)
            textSize = 13f
            setTextColor(getColor(R.color.ink_3))
            setPadding(0, Ui.dp(context, 6), 0, 0)
        })
    }

    /** A small coloured label in the card's badge box. */
    private fun badge(box: LinearLayout, label: String, fg: Int, bg: Int) {
        // fg and bg are colour resources; the box gets a 6 dp corner radius and badges after the
        // first get a 6 dp gap.
        val view = TextView(this).apply {
            text = label
            textSize = 11f
            isAllCaps = true
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(fg))
            background = Ui.rounded(context, bg, 6)
            setPadding(Ui.dp(context, 8), Ui.dp(context, 3), Ui.dp(context, 8), Ui.dp(context, 3))
        }
        val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (box.childCount > 0) lp.marginStart = Ui.dp(this, 6)
        box.addView(view, lp)
    }

    /**
     * Fills the shared `item_listing` card: photo and badges, then kicker, title, subtitle,
     * note, price and the agency name.
     */
    private fun card(
        image: String,
        placeholderRes: Int,
        kicker: String,
        title: String,
        sub: String,
        note: String,
        price: String,
        agence: JSONObject?,
        url: String,
        decorate: (LinearLayout) -> Unit,
    ) {
        // Inflated against list for its layout params but not attached, then added at the end once
        // filled.
        val card = inflater.inflate(R.layout.item_listing, list, false).apply { clipToOutline = true }
        val photo = card.findViewById<ImageView>(R.id.card_image)
        // Without an image a tinted placeholder is centred instead of loading anything.
        if (image.isBlank()) {
            photo.tag = null
            photo.scaleType = ImageView.ScaleType.CENTER
            photo.imageTintList = ColorStateList.valueOf(getColor(R.color.ink_3))
            photo.setImageResource(placeholderRes)
        } else {
            // The image is loaded at the display width.
            Images.load(photo, image, 0, photo.resources.displayMetrics.widthPixels)
        }
        val badges = card.findViewById<LinearLayout>(R.id.card_badges)
        // The caller adds its own badges here, before the text fields are filled.
        decorate(badges)

        // Kicker, subtitle and note are hidden when blank, so empty fields leave no gap; title and
        // price are always set.
        card.findViewById<TextView>(R.id.card_kicker).run {
            text = kicker
            isVisible = kicker.isNotBlank()
        }
        card.findViewById<TextView>(R.id.card_title).text = title
        card.findViewById<TextView>(R.id.card_sub).run {
            text = sub
            isVisible = sub.isNotBlank()
        }
        card.findViewById<TextView>(R.id.card_note).run {
            text = note
            isVisible = note.isNotBlank()
        }
        card.findViewById<TextView>(R.id.card_price).text = price

        card.findViewById<TextView>(R.id.card_agency).run {
            val name = agence?.optString("name").orEmpty()
            // On a vitrine every card belongs to the same agency, so the name is hidden there.
            if (slug.isNotEmpty() || name.isBlank()) {
                isVisible = false
            } else {
                text = name
                Ui.verified(this, agence?.optBoolean("verified") == true)
                setOnClickListener {
                    // agence cannot be null here: a null agence gives a blank name, which takes
                    // the hidden branch above.
                    Companion.agency(
                        this@ExploreActivity,
                        agence!!.optString("slug"),
                        name
                    )
                }
            }
        }

        // The whole card opens the listing's page in the web view.
        card.setOnClickListener { WebActivity.open(this, url, title) }
        // Cards are appended in the order fetch iterates the items.
        list.addView(card)
    }

    /** A property listing: the card plus one badge per offer. */
    private fun annonceCard(a: JSONObject) {
        // Fills the card from a property item; missing fields become empty strings and are hidden
        // by card.
        card(
            image = a.optString("cover_url"),
            placeholderRes = R.drawable.ic_house,
            kicker = a.optString("type_label"),
            title = a.optString("title"),
            sub = a.optString("place"),
            note = listOfNotNull(
                a.optInt("chambres").takeIf { it > 0 }?.let {
                    // Example: 3 chambres and superficie 85.5 give the 3-room plural string and
                    // "85 m²" joined by " · "; toInt truncates, and zero or missing values are
                    // dropped.
                    resources.getQuantityString(R.plurals.rooms, it, it)
                },
                a.optDouble("superficie", 0.0).takeIf { it > 0 }?.let { "${it.toInt()} m²" },
            ).joinToString(" · "),
            price = a.optString("price_label"),
            agence = a.optJSONObject("agence"),
            url = a.optString("url"),
        ) { box ->
            if (a.optBoolean("sponsored")) {
                // The sponsored badge always comes first in the box.
                badge(box, getString(R.string.sponsored), R.color.warning, R.color.warning_bg)
            }
            // One badge per offer, coloured by its kind.
            val offres = a.optJSONArray("offres") ?: JSONArray()
            for (i in 0 until offres.length()) {
                val o = offres.optJSONObject(i) ?: continue
                // Purchase offers use the warning colours, "jour" offers the info colours, and
                // every other offer the brand colours.
                when (o.optString("id")) {
                    "acheter" -> badge(box, o.optString("label"), R.color.warning, R.color.warning_bg)
                    "jour" -> badge(box, o.optString("label"), R.color.info, R.color.info_bg)
                    else -> badge(box, o.optString("label"), R.color.brand_on_primary, R.color.brand_primary)
                }
            }
        }
    }

    /** A piece of equipment for rent: the card plus its availability badge. */
    private fun materielCard(m: JSONObject) {
        // A missing availability object is treated as empty, so its code is "" and it takes the
        // default badge branch.
        val availability = m.optJSONObject("availability") ?: JSONObject()
        val code = availability.optString("code")
        card(
            image = m.optString("cover_url"),
            placeholderRes = R.drawable.ic_truck,
            kicker = m.optString("categorie_label"),
            title = m.optString("title"),
            sub = m.optString("subtitle"),
            // The availability label is shown as a note only while the item is "bientot".
            note = if (code == "bientot") availability.optString("label") else "",
            price = m.optString("price_label"),
            agence = m.optJSONObject("agence"),
            url = m.optString("url"),
        ) { box ->
            if (m.optBoolean("sponsored")) {
                badge(box, getString(R.string.sponsored), R.color.warning, R.color.warning_bg)
            }
            // "disponible" uses its label in success colours, "bientot" shows the rented-now text
            // since its own label is already in the note, and other codes use neutral colours.
            when (code) {
                "disponible" -> badge(box, availability.optString("label"), R.color.success, R.color.success_bg)
                "bientot" -> badge(box, getString(R.string.rented_now), R.color.warning, R.color.warning_bg)
                else -> badge(box, availability.optString("label"), R.color.ink_2, R.color.line)
            }
        }
    }

    /**
     * Counts line for an agency, used in agency lines and the vitrine header. Example: 12 annonces
     * and 0 materiel give only the annonces plural; both 0 give "".
     */
    private fun agencyCountsLine(a: JSONObject): String = listOfNotNull(
        a.optInt("annonces").takeIf { it > 0 }?.let {
            resources.getQuantityString(R.plurals.agence_count_annonces, it, it)
        },
        a.optInt("materiel").takeIf { it > 0 }?.let {
            resources.getQuantityString(R.plurals.agence_count_materiel, it, it)
        },
    ).joinToString(" · ")

    /** An agency line in the "Agencies" tab: click opens its vitrine in this screen. */
    private fun agencyLine(a: JSONObject) {
        // This local slug shadows the field; it is the listed agency's, not the vitrine's.
        val slug = a.optString("slug")
        val name = a.optString("name")
        val sub = listOf(a.optString("city"), agencyCountsLine(a)).filter { it.isNotBlank() }.joinToString(" · ")
        // The followed label only shows for agencies already in the Store; the success tone
        // applies to that label.
        val status = if (Store.isFollowed(slug)) getString(R.string.followed_chip) else ""
        val line = line(
            title = name,
            subtitle = sub,
            status = status,
            statusTone = "success",
            icon = R.drawable.ic_store,
            onClick = { Companion.agency(this, slug, a.optString("name")) },
        )
        // The verified mark is applied to the title of the line just added.
        Ui.verified(line.findViewById(R.id.line_title), a.optBoolean("verified"))
    }

    // ---- tab "Suivis" ----

    private fun renderFollowed() {
        // Bumping the generation drops any network response still pending, so it cannot overwrite
        // this local list.
        generation++
        busy(false)
        clear()
        val followed = Store.followed()
        if (followed.isEmpty()) {
            showEmpty(getString(R.string.empty_followed), R.drawable.ic_bookmark)
            return
        }
        // Works offline (no fetch): names are those stored at follow time.
        for (agence in followed) {
            // Each stored agency becomes a line that opens its vitrine with the stored name as the
            // title shown while loading.
            line(agence.name, agence.city, icon = R.drawable.ic_bookmark) {
                Companion.agency(this, agence.slug, agence.name)
            }
        }
    }

    // ---- agency vitrine: header + actions ----

    /** The agency's card at the head of the page. */
    private fun header(a: JSONObject) {
        // The counts line goes in the status chip, and the address and city are joined with ", " skipping
        // blanks.
        val line = line(
            title = a.optString("name"),
            subtitle = listOf(a.optString("address"), a.optString("city"))
                .filter { it.isNotBlank() }.joinToString(", "),
            status = agencyCountsLine(a),
            icon = R.drawable.ic_store,
        )
        Ui.verified(line.findViewById(R.id.line_title), a.optBoolean("verified"))
        val description = a.optString("description")
        if (description.isNotBlank()) {
            // The description is added under the address on a new line, and the subtitle is shown
            // and widened to four lines even when the address was empty.
            line.findViewById<TextView>(R.id.line_subtitle).run {
                text = listOf<CharSequence>(text, description)
                    .filter { it.isNotBlank() }.joinToString("\n")
                maxLines = 4
                isVisible = true
            }
        }
        // Call and WhatsApp actions are only added when their values are present.
        val phone = a.optString("phone")
        if (phone.isNotBlank()) {
            lineAction(line, R.string.call, R.drawable.ic_phone) { Ui.call(this, phone) }
        }
        val whatsapp = a.optString("whatsapp_url")
        if (whatsapp.isNotBlank()) {
            lineAction(line, R.string.whatsapp, R.drawable.ic_message_circle, true) {
                Ui.whatsapp(this, whatsapp)
            }
        }
    }

    /** Summary of the agency kept to list it offline. */
    private fun followedFrom(a: JSONObject) = FollowedAgence(
        a.optString("slug"),
        a.optString("name"),
        a.optString("city"),
        a.optString("logo_url"),
    )

    /**
     * Without a loaded agency no button is drawn.
     */
    private fun updateFollowButton() {
        val agence = agency ?: return
        // The label follows the Store's current state; after each toggle the method calls itself
        // so a new button reflects the change.
        bottomButton(if (Store.isFollowed(slug)) R.string.unfollow else R.string.follow) {
            if (Store.isFollowed(slug)) {
                Store.unfollow(slug)
                Ui.toast(this, R.string.unfollowed_toast)
            } else {
                Store.follow(followedFrom(agence))
                Ui.toast(this, R.string.followed_toast)
            }
            updateFollowButton()
        }.apply {
            // Both labels share the bookmark icon, tinted to the on-primary colour.
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bookmark, 0, 0, 0)
            compoundDrawablePadding = Ui.dp(this@ExploreActivity, 8)
            compoundDrawableTintList = ColorStateList.valueOf(getColor(R.color.brand_on_primary))
        }
    }

    /**
     * Shares the name in the formatted text with the agency's URL; nothing happens before the
     * agency has loaded.
     */
    private fun shareAgency() {
        val a = agency ?: return
        Ui.share(this, getString(R.string.share_agence_text, a.optString("name")), a.optString("url"))
    }

    /**
     * Appended below the last item; fetch takes it off again before adding the next page.
     */
    private fun addMoreButton(): View {
        val button = Button(this, null, 0, R.style.Imz_Button_Light).apply {
            setText(R.string.load_more)
            setOnClickListener {
                // Disabling first stops a second tap from incrementing page twice before the
                // response; page is raised before fetch so the request asks for the next page.
                isEnabled = false
                page++
                fetch(append = true)
            }
        }
        list.addView(
            button,
            LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@ExploreActivity, 16) }
        )
        return button
    }

    /**
     * Entry points that build this screen's arguments for Screens.
     */
    companion object {
        /** Tab identifiers. */
        const val TAB_ANNONCES = "annonces"
        const val TAB_MATERIEL = "materiel"
        const val TAB_AGENCES = "agences"
        const val TAB_FOLLOWED = "suivies"

        /**
         * Opens the catalogue on the given tab, property listings by default.
         */
        fun open(ctx: Context, tab: String = TAB_ANNONCES) {
            Screens.open(ctx, "explorer", JSONObject().put("tab", tab))
        }

        /** Opens an agency's vitrine from its slug. */
        fun agency(ctx: Context, slug: String, name: String = "", tab: String = "") {
            // An empty tab lets loadAgency choose the first tab the agency offers, and a given
            // name is shown as the title until the agency loads.
            Screens.open(
                ctx,
                "explorer",
                JSONObject().put("agence", slug).put("agence_name", name).put("tab", tab)
            )
        }

        /**
         * Turns a catalogue page address of the site into the native screen's arguments, or null
         * when the address is not one of the recognised forms.
         *
         * Accepted: `/imozana-annonces[/materiel|/agences]` and the vitrine
         * `/imozana-vitrine/{slug}[/materiel]` (plus its `/imozana-vitrine/a/{slug}` form).
         */
        fun argsFor(uri: Uri): JSONObject? {
            // Addresses outside the site or without explore configuration stay with the caller.
            if (!Client.isSite(uri)) return null
            // Only when the explore configuration is present.
            Store.config()?.explore ?: return null
            // Empty segments are dropped, so a trailing slash matches the same form.
            val seg = uri.pathSegments.filter { it.isNotEmpty() }
            return when {
                seg.size == 1 && seg[0] == "imozana-annonces" ->
                    JSONObject().put("tab", TAB_ANNONCES)
                seg.size == 2 && seg[0] == "imozana-annonces" && seg[1] == "materiel" ->
                    JSONObject().put("tab", TAB_MATERIEL)
                seg.size == 2 && seg[0] == "imozana-annonces" && seg[1] == "agences" ->
                    JSONObject().put("tab", TAB_AGENCES)
                // The `a` form is tested before the `/materiel` form, so any three-segment vitrine
                // path with `a` second is read as an agency slug.
                seg.size == 3 && seg[0] == "imozana-vitrine" && seg[1] == "a" ->
                    JSONObject().put("agence", seg[2])
                seg.size == 2 && seg[0] == "imozana-vitrine" ->
                    JSONObject().put("agence", seg[1])
                // A three-segment vitrine path ending in materiel opens that agency on the
                // equipment tab.
                seg.size == 3 && seg[0] == "imozana-vitrine" && seg[2] == "materiel" ->
                    JSONObject().put("agence", seg[1]).put("tab", TAB_MATERIEL)
                else -> null
            }
        }
    }
}

/** Ouvre l'écran Explore si le lien est reconnu ; renvoie false sinon. */
fun Context.openExploreLink(uri: Uri): Boolean {
    val args = ExploreActivity.argsFor(uri) ?: return false
    startActivity(Intent(this, ExploreActivity::class.java).putExtra("args", args.toString()))
    return true
}
