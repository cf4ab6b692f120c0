/*
 * Searches the agence's tenants, properties and equipment through app/recherche. Before the first
 * search the screen shows an intro; each result is a row that opens its native screen when the
 * site names one this build knows, and its page otherwise. load() reruns the current query.
 */
package com.dalrario.imozana

import org.json.JSONObject

class SearchActivity : ScreenActivity() {

    override val screenId = "recherche"
    override val screenTitle = R.string.search

    /** The text of the last search; empty until the first one. */
    private var query = ""

    override fun onReady() = enableSearch(R.string.search_hint) { query = it; load() }

    override fun load() {
        if (query.isEmpty()) {
            clear()
            showEmpty(getString(R.string.search_intro), R.drawable.ic_search)
            return
        }
        val q = query
        busy(true)
        Http.background({ Http.get("app/recherche", mapOf("q" to q)) }) { res ->
            // A reply to an older query is dropped; the newer request fills the list.
            if (q != query || !check(res)) return@background
            clear()
            val items = res!!.json()?.optJSONArray("items")
            if (items == null || items.length() == 0) {
                showEmpty(getString(R.string.search_none), R.drawable.ic_search)
                return@background
            }
            for (i in 0 until items.length()) {
                items.optJSONObject(i)?.let { render(it) }
            }
        }
    }

    private fun render(r: JSONObject) {
        val title = r.optString("title")
        val icon = when (r.optString("type")) {
            "locataire" -> R.drawable.ic_user
            "bien" -> R.drawable.ic_house
            "materiel" -> R.drawable.ic_truck
            else -> R.drawable.ic_search
        }
        line(title, subtitle = r.optString("subtitle"), icon = icon) {
            val native = r.optString("native")
            val url = r.optString("url")
            if (native.isNotBlank() && Screens.isKnown(native)) Screens.open(this, native, r.optJSONObject("args"))
            else if (url.isNotBlank()) openWeb(url, title)
        }
    }
}
