/*
 * Translates dashicon names, with or without the "dashicons-" prefix, into drawable resource ids
 * for this app. A single private lookup table holds the names, and of() normalises a name before
 * looking it up. Several names share one drawable, so different names can show the same icon.
 * Unknown names get the generic grid icon.
 */
package com.dalrario.imozana

/**
 * Maps dashicon names ("dashicons-building") to local drawables.
 */
object Icons {

    /** dashicon name (without the dashicons- prefix) to local drawable. */
    private val map: Map<String, Int> = mapOf(
        "house" to R.drawable.ic_house,
        "home" to R.drawable.ic_house,
        "bell" to R.drawable.ic_bell,
        "search" to R.drawable.ic_search,
        "hand-coins" to R.drawable.ic_hand_coins,
        "wallet" to R.drawable.ic_wallet,
        "alert" to R.drawable.ic_alert,
        "truck" to R.drawable.ic_truck,
        "receipt" to R.drawable.ic_receipt,
        "key" to R.drawable.ic_key,
        "building" to R.drawable.ic_building,
        "camera" to R.drawable.ic_camera,
        "dashboard" to R.drawable.ic_layout_grid,
        "admin-multisite" to R.drawable.ic_building,
        "admin-home" to R.drawable.ic_house,
        "location" to R.drawable.ic_map_pin,
        "location-alt" to R.drawable.ic_map_pin,
        "groups" to R.drawable.ic_users,
        "admin-users" to R.drawable.ic_users,
        "businessman" to R.drawable.ic_user,
        "businessperson" to R.drawable.ic_user,
        "id" to R.drawable.ic_user,
        "id-alt" to R.drawable.ic_user,
        "admin-network" to R.drawable.ic_key,
        "lock" to R.drawable.ic_lock,
        "media-document" to R.drawable.ic_file_text,
        "media-text" to R.drawable.ic_file_text,
        "clipboard" to R.drawable.ic_clipboard_check,
        "portfolio" to R.drawable.ic_file_text,
        "money-alt" to R.drawable.ic_banknote,
        "money" to R.drawable.ic_banknote,
        "chart-bar" to R.drawable.ic_chart,
        "chart-area" to R.drawable.ic_chart,
        "chart-line" to R.drawable.ic_chart,
        "tickets-alt" to R.drawable.ic_receipt,
        "cart" to R.drawable.ic_store,
        "store" to R.drawable.ic_store,
        "car" to R.drawable.ic_truck,
        "hammer" to R.drawable.ic_truck,
        "admin-tools" to R.drawable.ic_settings,
        "calendar" to R.drawable.ic_calendar,
        "calendar-alt" to R.drawable.ic_calendar,
        "admin-generic" to R.drawable.ic_settings,
        "admin-settings" to R.drawable.ic_settings,
        "smartphone" to R.drawable.ic_smartphone,
        "megaphone" to R.drawable.ic_send,
        "email" to R.drawable.ic_mail,
        "email-alt" to R.drawable.ic_mail,
        "sos" to R.drawable.ic_circle_help,
        "editor-help" to R.drawable.ic_circle_help,
        "info" to R.drawable.ic_info,
        "video-alt3" to R.drawable.ic_library,
        "format-video" to R.drawable.ic_library,
        "shield" to R.drawable.ic_shield,
        "shield-alt" to R.drawable.ic_shield,
        "handshake" to R.drawable.ic_handshake,
        "awards" to R.drawable.ic_handshake,
        "list-view" to R.drawable.ic_list,
        "products" to R.drawable.ic_store
    )

    /** Resolve an icon name. Unknown names fall back to the grid icon. */
    fun of(name: String?): Int {
        // A null name becomes the empty string, which is not a key, so it ends on the fallback.
        // Only one leading "dashicons-" is removed, so "dashicons-house" and "house" both find
        // ic_house. Lookup is case-sensitive: "House" is not found.
        val key = (name ?: "").removePrefix("dashicons-")
        // The fallback ic_layout_grid is the same drawable mapped to "dashboard", so an unknown
        // name looks just like the dashboard icon.
        return map[key] ?: R.drawable.ic_layout_grid
    }
}
