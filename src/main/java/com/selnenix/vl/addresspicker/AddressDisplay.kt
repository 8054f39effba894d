/*
 * Works on the address text alone and keeps no state.
 */
package com.selnenix.vl.addresspicker

// Cuts off apartment-level details and starts the address at the street part, if one is found.
fun shortDeliveryAddress(address: String): String {
    val parts = address.split(',')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .takeWhile { part ->
            !part.contains(Regex("^(?:кв\\.?|квартира|подъезд|этаж|домофон|комментарий)(?:\\s|:|$)", RegexOption.IGNORE_CASE))
        }
    // If the input is blank or starts with a detail keyword, the trimmed input is returned.
    if (parts.isEmpty()) return address.trim()

    val streetIndex = parts.indexOfFirst { part ->
        part.contains(Regex("(?:^|\\s)(?:ул\\.?|улица|мкр\\.?|микрорайон|проспект|пр-т|переулок|пер\\.?|шоссе|проезд|бульвар|набережная|площадь)(?:\\s|$)", RegexOption.IGNORE_CASE))
    }
    return if (streetIndex >= 0) {
        parts.drop(streetIndex).joinToString(", ")
    } else {
        // With no street part, "City, District, 5" becomes "District, 5".
        parts.takeLast(2).joinToString(", ")
    }
}
