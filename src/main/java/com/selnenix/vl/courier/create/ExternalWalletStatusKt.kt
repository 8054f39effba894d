/*
 * Turns a wallet-status JSON object into an ExternalWalletStatus by recomputing affordability
 * locally from the reported balance and the rows. The local result is returned only when the
 * JSON's own minimum price, shortfall and affordability flags agree with it. Otherwise it falls
 * back to the balance-free status, which carries only the minimum price.
 */
package com.selnenix.vl.courier.create

import org.json.JSONObject
import kotlin.math.abs

fun parseExternalWalletStatus(json: JSONObject?, rows: List<ExternalPriceInterval>): ExternalWalletStatus {
    val unknown = ExternalWalletStatus().forIntervals(rows)
    if (json?.optString("status") != "known") return unknown
    val balance = json.parseTokenCount("balance_tokens") ?: return unknown
    val local = ExternalWalletStatus(balance = balance).forIntervals(rows)
    // A missing key reads as null here, so it matches only when the local value is also null.
    val authoritativeAffordabilityMatches =
        local.minimumPrice?.toLong() == json.parseTokenCount("minimum_price_tokens") &&
        local.shortfall == json.parseTokenCount("shortfall_tokens") &&
        json.opt("can_afford_any_interval") == local.canAffordAny &&
        json.opt("can_afford_all_intervals") == local.canAffordAll
    return if (authoritativeAffordabilityMatches) local else unknown
}

// Accepts only finite whole numbers within the range a double represents exactly.
private fun JSONObject.parseTokenCount(key: String): Long? {
    val number = opt(key) as? Number ?: return null
    val value = number.toDouble()
    if (abs(value) > Double.MAX_VALUE || value != number.toLong().toDouble()) return null
    return number.toLong().takeIf {
        value >= -9007199254740991.0 && value <= 9007199254740991.0
    }
}
