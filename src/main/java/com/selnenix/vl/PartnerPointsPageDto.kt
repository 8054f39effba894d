/*
 * Immutable data class bundling a list of PartnerPointDto items with total, limit, offset and a
 * PartnerPointsSummaryDto.
 */
package com.selnenix.vl

data class PartnerPointsPageDto(
    val items: List<PartnerPointDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val summary: PartnerPointsSummaryDto
)
