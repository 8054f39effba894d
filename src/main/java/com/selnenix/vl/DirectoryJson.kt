/*
 * Reads a JSON string as null when missing, JSON null, blank, or the literal "null".
 */
package com.selnenix.vl

import org.json.JSONObject

fun JSONObject.optNullableString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key, "").trim()
    if (s.isBlank() || s == "null") return null
    return s
}
