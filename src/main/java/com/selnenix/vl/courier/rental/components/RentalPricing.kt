package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalTariffRuleDto
import kotlin.math.ceil
import kotlin.math.max

/** Local tariff price preview while the courier is choosing a duration. */
object RentalPricing {
    private val UNIT_MINUTES = mapOf("HOUR" to 60, "DAY" to 1440, "WEEK" to 10080)

    /** Lowest price among the rules, or `null` if there are none. */
    fun minStarting(rules: List<BikeRentalTariffRuleDto>): Int? =
        rules.minOfOrNull { it.priceTokens }

    /**
     * Preview of the final price for [durationMinutes]: the cheapest rule, rounded up to whole units
     * (1 hour → 60 min).
     */
    fun bestPrice(rules: List<BikeRentalTariffRuleDto>, durationMinutes: Long): Int? {
        if (rules.isEmpty() || durationMinutes <= 0L) return null
        return rules.minOf { rule ->
            val unit = UNIT_MINUTES[rule.unit] ?: 60
            // 90 minutes under HOUR is 2 units, and under DAY it is 1 unit, never less than 1.
            val units = max(1, ceil(durationMinutes.toDouble() / unit).toInt())
            // A negative price counts as 0.
            units * rule.priceTokens.coerceAtLeast(0)
        }
    }
}
