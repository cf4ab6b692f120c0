/*
 * Shows the notification list by fetching pages from app/notifications and appending them to the
 * screen's list. page is the cursor: load resets it to 1 and clears, and the load-more row
 * increments it and appends. Marking read posts to app/notifications/read and refreshes the unread
 * count; only mark-all reloads the list.
 */
package com.dalrario.imozana

import android.text.format.DateUtils
import android.view.View
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The notification history, loaded page by page. Tapping a row marks it read
 * and opens its `url` in the WebView; the action button marks all as read.
 */
class NotificationsActivity : ScreenActivity() {

    override val screenId = "notifications"
    override val screenTitle = R.string.notifications

    private var page = 1

    override fun onReady() {
        actionButton.apply {
            setImageResource(R.drawable.ic_check)
            contentDescription = getString(R.string.mark_all_read)
            visibility = View.VISIBLE
            // Mark-all sends id 0 and, with the default reload, rebuilds the list from page 1.
            setOnClickListener { markRead(0) }
        }
    }

    override fun load() {
        page = 1
        fetch(reset = true)
    }

    private fun fetch(reset: Boolean) {
        busy(true)
        Http.background({ Http.get("app/notifications", mapOf("page" to page.toString())) }, { result ->
            if (!check(result)) return@background
            val json = result!!.json() ?: return@background
            // Clearing happens only after check passes, so a failed reload leaves the old rows in
            // place.
            if (reset) clear()

            if (!json.optBoolean("available")) {
                showEmpty(getString(R.string.notifications_unavailable), R.drawable.ic_bell)
                return@background
            }
            val items = json.optJSONArray("items")
            // The empty state is only for the first page; an empty later page appends nothing.
            if (reset && (items == null || items.length() == 0)) {
                showEmpty(getString(R.string.notifications_empty), R.drawable.ic_bell)
                return@background
            }
            for (i in 0 until (items?.length() ?: 0)) {
                items?.optJSONObject(i)?.let { render(it) }
            }
            if (json.optBoolean("has_more")) {
                val more = line(getString(R.string.load_more), icon = R.drawable.ic_refresh_cw) {}
                // The row removes itself before fetching, so at most one load-more row exists and
                // the next page lands below the current rows.
                more.setOnClickListener {
                    list.removeView(more)
                    page++
                    fetch(reset = false)
                }
            }
            HomeActivity.unreadChanged()
        })
    }

    private fun render(n: JSONObject) {
        val read = n.optBoolean("read")
        val tone = when (n.optString("level")) {
            "warning" -> "warning"
            "danger" -> "danger"
            "success" -> "success"
            else -> "info"
        }
        val row = line(
            title = n.optString("title"),
            subtitle = n.optString("message"),
            status = if (read) "" else getString(R.string.unread),
            statusTone = tone,
            meta = relativeDate(n.optString("created_at")),
            icon = R.drawable.ic_bell,
        ) {
            // Marking without reload leaves the list untouched while the page opens, so the row
            // still shows as unread until the next load.
            if (!read) markRead(n.optInt("id"), reload = false)
            n.optString("url").takeIf { it.isNotBlank() }?.let { openWeb(it, n.optString("title")) }
        }
        if (read) row.alpha = 0.72f
    }

    /** Relative time from an ISO date; empty when it can't be parsed. */
    private fun relativeDate(iso: String): String = runCatching {
        // API dates are ISO-8601 with an offset; SimpleDateFormat wants ±HHmm.
        val fixed = iso.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2").replace(Regex("Z$"), "+0000")
        // For example "+02:00" becomes "+0200" and a trailing "Z" becomes "+0000", matching the Z
        // pattern letter. Parse failures throw, and runCatching turns them into "".
        val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(fixed)
            ?: return@runCatching ""
        // With minute resolution, differences under a minute are not shown in seconds.
        DateUtils.getRelativeTimeSpanString(
            parsed.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
        ).toString()
    }.getOrDefault("")

    private fun markRead(id: Int, reload: Boolean = true) {
        Http.background({
            Http.request("POST", "app/notifications/read", JSONObject().put("id", id))
        }, {
            HomeActivity.unreadChanged()
            if (reload) load()
        })
    }
}
