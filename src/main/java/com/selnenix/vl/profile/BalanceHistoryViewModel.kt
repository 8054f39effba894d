/*
 * Turns raw balance operation data into display pieces by splitting descriptions into a code and
 * detail and by choosing an icon category.
 */
package com.selnenix.vl.profile

import java.util.Locale

/**
 * Returns (code, tail) only for text shaped as a code of at least three characters with a letter,
 * a colon, then two or more semicolon parts. Otherwise it returns the trimmed text with null, or a
 * dash for blank input. For example, "ORD1: a; b: c" gives ("ORD1", "a; b: c").
 */
internal fun splitBalanceDescription(raw: String): Pair<String, String?> {
    val s = raw.trim()
    if (s.isEmpty()) return "—" to null
    val colon = s.indexOf(':')
    if (colon <= 0) return s to null
    val code = s.substring(0, colon).trim()
    val tail = s.substring(colon + 1).trim()
    if (code.length < 3 || code.none { it.isLetter() }) return s to null
    if (tail.isEmpty()) return s to null
    val parts = tail.split(';').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return s to null
    val rest = parts.drop(1)
    // Every part after the first needs a non-empty, digit-free label before its colon
    if (rest.any { p ->
            val ci = p.indexOf(':')
            if (ci <= 0) true else p.substring(0, ci).trim().let { label -> label.isEmpty() || label.any { it.isDigit() } }
        }
    ) {
        return s to null
    }
    return code to tail
}

/**
 * Description prefixes take priority over kind. Kind is uppercased, then matched as exact codes
 * before substrings, so a kind containing REFUND never reaches DELIVERY.
 */
internal fun balanceOperationIcon(kind: String, description: String): BalanceOpIcon {
    val dlow = description.trim()
    when {
        dlow.startsWith("платное ожидание", ignoreCase = true) ||
            dlow.startsWith("автодоплата за ожидание", ignoreCase = true) ->
            return BalanceOpIcon.WAITING
        dlow.startsWith("погашение задолженности", ignoreCase = true) -> return BalanceOpIcon.DEBT
    }
    val klow = kind.trim().uppercase(Locale.ROOT)
    return when {
        klow == "BALANCE_TOPUP" -> BalanceOpIcon.TOPUP
        klow == "ADMIN_SET" || klow == "ADMIN_ADJUST" -> BalanceOpIcon.ADJUST
        klow.contains("REFUND") -> BalanceOpIcon.REFUND
        klow.contains("COURIER_REQUEST") ||
            klow.contains("FOOD_ORDER") ||
            klow.contains("BIKE_RENTAL") ||
            klow.contains("ERRAND_") -> BalanceOpIcon.DELIVERY
        else -> BalanceOpIcon.OTHER
    }
}
