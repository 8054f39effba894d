/*
 * Result of snapshot: the overall verdict, summary text and individual checks.
 */
package com.selnenix.vl

data class FoodPushHealthSnapshot(
    val isReady: Boolean,
    val summary: String,
    val level: FoodPushHealthLevel,
    val items: List<FoodPushHealthItem>
)
