/*
 * Carries three map totals: couriers online, points with coordinates, and active requests.
 */
package com.selnenix.vl

data class PartnerMapSummaryDto(
    val couriersOnline: Int,
    val pointsWithCoordinates: Int,
    val activeRequests: Int,
)
