/*
 * Turns the signed-in user's JSON payload into a Me value and tolerates missing sections. parse
 * reads user, subscription, menu, native, agences and groups, and each one defaults to empty when
 * absent. It builds the two item lists separately: web entries keep their url and badge, and
 * native entries keep only ids the app can render. hasNative then answers from that filtered
 * native list.
 */
package com.dalrario.imozana

import org.json.JSONObject

/**
 * The signed-in user's profile: identity, agency, subscription status and plan,
 * and the menu to show.
 */
class Me(
    val userId: Int,
    val displayName: String,
    val email: String,
    val initials: String,
    val roleLabel: String,
    val isOwner: Boolean,
    val agence: Agence?,
    val agences: List<Agence>,
    val writable: Boolean,
    val subscriptionStatus: String,
    val subscriptionPlan: String,
    val groups: List<Pair<String, String>>,
    val menu: List<MenuItem>,
    val native: List<MenuItem>,
    val unread: Int,
) {
    /** Whether a native screen with this id is part of the menu. */
    fun hasNative(id: String) = native.any { it.id == id }

    companion object {
        fun parse(o: JSONObject): Me {
            // A missing user block becomes an empty object, so id reads 0, strings read "" and
            // initials fall back to "IZ".
            val u = o.optJSONObject("user") ?: JSONObject()
            val s = o.optJSONObject("subscription")
            // Entries without a url or a label are dropped rather than shown as a broken row.
            val menu = o.optJSONArray("menu")?.objects()
                ?.map { MenuItem(
                    it.str("id"), it.str("label"), it.str("icon"), it.str("group"),
                    it.str("metier"), "web", it.str("url"), it.optInt("badge")
                ) }
                ?.filter { it.url.isNotEmpty() && it.label.isNotEmpty() }
                ?: emptyList()
            // Native items get kind "native", an empty url and badge 0; the payload's url and
            // badge are not read for them.
            val native = o.optJSONArray("native")?.objects()
                ?.map { MenuItem(
                    it.str("id"), it.str("label"), it.str("icon"), it.str("group"),
                    it.str("metier"), "native", "", 0
                ) }
                // Only ids the app knows how to render.
                ?.filter { Screens.isKnown(it.id) }
                ?: emptyList()

            // writable is true when the key is absent. An absent subscription gives empty status
            // and plan, and groups become (id, label) pairs.
            return Me(
                userId = u.optInt("id"),
                displayName = u.str("display_name"),
                email = u.str("email"),
                initials = u.str("initials").ifEmpty { "IZ" },
                roleLabel = u.str("role_label"),
                isOwner = u.optBoolean("is_owner"),
                agence = o.optJSONObject("agence")?.let(Agence.Companion::parse),
                agences = o.optJSONArray("agences")?.objects()?.map(Agence.Companion::parse) ?: emptyList(),
                writable = o.optBoolean("writable", true),
                subscriptionStatus = s?.str("status") ?: "",
                subscriptionPlan = s?.str("plan") ?: "",
                groups = o.optJSONArray("groups")?.objects()?.map { it.str("id") to it.str("label") }
                    ?: emptyList(),
                menu = menu,
                native = native,
                unread = o.optInt("unread"),
            )
        }
    }
}
