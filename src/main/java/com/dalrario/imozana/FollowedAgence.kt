/*
 * Four-string agency record that round-trips through JSONObject, with toJson and parse sharing the
 * same keys, including logo_url for logoUrl.
 */
package com.dalrario.imozana

import org.json.JSONObject

class FollowedAgence(
    val slug: String, val name: String, val city: String, val logoUrl: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("slug", slug).put("name", name).put("city", city).put("logo_url", logoUrl)

    companion object {
        fun parse(o: JSONObject) = FollowedAgence(
            o.str("slug"), o.str("name"), o.str("city"), o.str("logo_url")
        )
    }
}
