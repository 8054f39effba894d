/*
 * Four status categories a delivery row carries in its statusKind field.
 */
package com.selnenix.vl.food_seller.deliveries

enum class DeliveryStatusKind {
    NEUTRAL,
    ACTIVE,
    DONE,
    DANGER,
}
