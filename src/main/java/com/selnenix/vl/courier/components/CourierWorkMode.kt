package com.selnenix.vl.courier.components

/**
 * Courier work modes, each with a user-facing label.
 */
enum class CourierWorkMode(val label: String) {
    MANUAL_OFFERS("Через предложения"),
    DISPATCH_ONLY("Только диспетчер"),
    HYBRID("Смешанный");

    /**
     * Input is trimmed and lowercased before matching, so " HYBRID " gives HYBRID; labels are
     * never matched.
     */
    companion object {
        // Missing or unknown values fall back to MANUAL_OFFERS.
        fun from(value: String?): CourierWorkMode = when (value?.trim()?.lowercase()) {
            "dispatch_only" -> DISPATCH_ONLY
            "hybrid" -> HYBRID
            else -> MANUAL_OFFERS
        }
    }
}
