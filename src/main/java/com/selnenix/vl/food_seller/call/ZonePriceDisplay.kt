/*
 * Pairs a zone price label with whether a crystal icon is shown beside it.
 */
package com.selnenix.vl.food_seller.call

data class ZonePriceDisplay(
    val text: String,
    val showCrystalIcon: Boolean,
)
