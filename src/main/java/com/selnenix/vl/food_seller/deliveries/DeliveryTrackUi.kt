/*
 * Result of DeliveryTrackUiFactory.build: status line, JSON track payload, active flag.
 */
package com.selnenix.vl.food_seller.deliveries

data class DeliveryTrackUi(
    val statusText: String,
    val payloadJson: String,
    val isActive: Boolean,
)
