/*
 * Delivery list filter options; displayOrder lists all four in the same order as declared.
 */
package com.selnenix.vl.food_seller.deliveries

enum class DeliveryFilter {
    ACTIVE,
    ALL,
    DELIVERED,
    FREE_CALL,
    ;

    companion object {
        val displayOrder: List<DeliveryFilter> = listOf(ACTIVE, ALL, DELIVERED, FREE_CALL)
    }
}
