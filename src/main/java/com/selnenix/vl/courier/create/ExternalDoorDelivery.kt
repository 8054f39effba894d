/*
 * Tracks whether door delivery is offered and chosen, charging surcharge tokens only when both
 * hold.
 */
package com.selnenix.vl.courier.create

data class ExternalDoorDelivery(
    val available: Boolean = false,
    val selected: Boolean = false,
    val surchargeTokens: Int = 0,
) {
    val appliedSurcharge: Int
        get() = if (selected && available) surchargeTokens else 0
}
