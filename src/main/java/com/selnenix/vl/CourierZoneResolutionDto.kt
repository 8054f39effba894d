/*
 * Result of matching a delivery point against courier zone contours.
 */
package com.selnenix.vl

data class CourierZoneResolutionDto(
    val zoneId: Int?,
    val zoneTitle: String?,
    val pointAvailable: Boolean?,
    val outsideContours: Boolean,
    val matchedBy: String?,
    val reason: String? = null
)
