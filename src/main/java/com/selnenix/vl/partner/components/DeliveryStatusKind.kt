/*
 * Enumerates four delivery status categories, ordered NEUTRAL through DANGER.
 */
package com.selnenix.vl.partner.components

enum class DeliveryStatusKind {
    NEUTRAL,
    ACTIVE,
    DONE,
    DANGER,
}
