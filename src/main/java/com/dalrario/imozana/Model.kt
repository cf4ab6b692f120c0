/*
 * Null-tolerant JSON reading helpers shared by the parsers.
 */
package com.dalrario.imozana

import org.json.JSONArray
import org.json.JSONObject

/** The string at [key], or "" when it is missing or JSON null. */
internal fun JSONObject.str(key: String): String =
    optString(key, "").let { if (it == "null") "" else it }

/** The objects of this array, skipping non-object entries; empty for a null array. */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // optJSONObject gives null for non-object entries, which mapNotNull drops: [1, {}] yields one
    // object.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
