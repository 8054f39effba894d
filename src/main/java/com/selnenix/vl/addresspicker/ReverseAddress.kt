package com.selnenix.vl.addresspicker

import org.json.JSONObject

/**
 * Last-resort label returned by resolveReverseAddress, so that function never returns blank text.
 */
internal const val MAP_POINT_ADDRESS = "Точка на карте"

// Trimmed text, or null when it is blank or contains a literal "null"/"undefined" placeholder.
internal fun usableAddressText(value: String?): String? {
    return value
        ?.trim()
        ?.takeIf { text ->
            text.isNotEmpty() && !Regex("\\b(?:null|undefined)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
        }
}

internal fun readReverseAddress(response: JSONObject): String? {
    // isNull is true for both a missing key and JSON null, and a non-string value also becomes
    // null through the safe cast.
    return if (response.isNull("address")) null else usableAddressText(response.opt("address") as? String)
}

// Falls back to the lambda's result (ignoring its failures), then to the generic map point label.
internal inline fun resolveReverseAddress(primary: String?, fallback: () -> String): String {
    // The fallback's result passes the same filter, so blank or placeholder text from it also ends
    // at the map point label.
    return usableAddressText(primary)
        ?: runCatching { fallback() }.getOrNull()
            ?.let(::usableAddressText)
        ?: MAP_POINT_ADDRESS
}
