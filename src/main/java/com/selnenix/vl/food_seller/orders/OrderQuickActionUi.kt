/*
 * Pairs a label with a target status string; OrderCardUi.quickAction holds one or null.
 */
package com.selnenix.vl.food_seller.orders

data class OrderQuickActionUi(
    val label: String,
    val targetStatus: String,
)
