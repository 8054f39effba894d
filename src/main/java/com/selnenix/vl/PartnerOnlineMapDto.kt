/*
 * Holds one snapshot of the partner online map: its couriers, points, summary and refresh
 * interval.
 */
package com.selnenix.vl

data class PartnerOnlineMapDto(
    val generatedAt: String?,
    val refreshAfterSeconds: Int,
    val couriers: List<PartnerMapCourierDto>,
    val points: List<PartnerMapPointDto>,
    val summary: PartnerMapSummaryDto,
)
