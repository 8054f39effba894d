/*
 * Bundles a page of request summaries with total, limit, offset and a token summary.
 */
package com.selnenix.vl

data class PartnerDeliveriesPageDto(val items: List<CourierRequestSummaryDto>, val total: Int, val limit: Int, val offset: Int, val summary: PartnerDeliveriesSummaryDto)
