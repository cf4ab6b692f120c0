/*
 * Builds the app configuration from one JSON object whose fields are spread over nested platform,
 * links, update, hosts and explore sections. Each missing section is replaced by an empty object
 * or array, so parse does not fail when a section is absent. Links end up in a flat map that
 * link() reads.
 */
package com.dalrario.imozana

import org.json.JSONArray
import org.json.JSONObject

/** Configuration de l'app (plateforme, liens, mise à jour, hôtes). */
class AppConfig(
    val name: String,
    val logoUrl: String,
    val links: Map<String, String>,
    val minVersionCode: Int,
    val storeUrl: String,
    val hosts: List<String>,
    val push: Boolean,
    val supportEmail: String,
    val supportPhone: String,
    /** Exploration publique — null = absent. */
    val explore: Explore?,
) {
    /**
     * An unknown key yields an empty string rather than null.
     */
    fun link(key: String): String = links[key].orEmpty()

    companion object {
        fun parse(o: JSONObject): AppConfig {
            val platform = o.optJSONObject("platform") ?: JSONObject()
            val links = o.optJSONObject("links") ?: JSONObject()
            val linksMap = mutableMapOf<String, String>()
            // Copies every key of the links object, so any link name the server sends becomes
            // reachable through link().
            links.keys().forEach { linksMap[it] = links.str(it) }
            val update = o.optJSONObject("update") ?: JSONObject()
            val hostsArr = o.optJSONArray("hosts") ?: JSONArray()
            return AppConfig(
                name = platform.str("name"),
                logoUrl = platform.str("logo_url"),
                links = linksMap,
                minVersionCode = update.optInt("min_version_code", 0),
                storeUrl = update.str("store_url"),
                hosts = (0 until hostsArr.length()).map { hostsArr.optString(it) }.filter { it.isNotEmpty() },
                push = o.optBoolean("push"),
                supportEmail = platform.str("support_email"),
                supportPhone = platform.str("support_phone"),
                explore = o.optJSONObject("explore")?.let {
                    Explore(
                        it.optBoolean("annonces"), it.optBoolean("materiel"),
                        it.optBoolean("agences"), it.str("vitrine_base"), it.optBoolean("une"),
                    )
                },
            )
        }
    }
}
