/*
 * Summarizes a bundle: pricing mode, nullable price, status, and groups that each pair a string
 * with a list of strings.
 */
package com.selnenix.vl

data class FoodSellerBundleSummaryDto(
    val id: Int,
    val title: String,
    val bundleType: String,
    val pricingMode: String,
    val price: Int?,
    val isActive: Boolean,
    val effectiveStatus: String,
    val groups: List<Pair<String, List<String>>>
)
