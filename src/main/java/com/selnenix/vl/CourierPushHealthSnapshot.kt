/*
 * Groups a readiness flag, a summary text and a level with the individual push health items.
 */
package com.selnenix.vl

data class CourierPushHealthSnapshot(
    val isReady: Boolean,
    val summary: String,
    val level: CourierPushHealthLevel,
    val items: List<CourierPushHealthItem>,
)
