/*
 * Turns one agency JSON object into an Agence, filling gaps with defaults so a sparse payload
 * still yields a usable value.
 */
package com.dalrario.imozana

import org.json.JSONArray
import org.json.JSONObject

/** Une entreprise/agence d'Imozana. */
class Agence(
    val id: Int, val name: String, val code: String, val logoUrl: String,
    val city: String, val symbol: String, val metiers: List<String>, val isActive: Boolean,
) {
    val hasMateriel get() = metiers.contains("materiel")

    companion object {
        fun parse(o: JSONObject): Agence {
            // A missing metiers array becomes empty, so metiers is an empty list and hasMateriel
            // is false.
            val arr = o.optJSONArray("metiers") ?: JSONArray()
            return Agence(
                id = o.optInt("id"),
                name = o.str("name"),
                code = o.str("code"),
                logoUrl = o.str("logo_url"),
                city = o.str("city"),
                symbol = o.str("symbol").ifEmpty { "FCFA" },
                metiers = (0 until arr.length()).map { arr.optString(it) },
                isActive = o.optBoolean("is_active"),
            )
        }
    }
}
