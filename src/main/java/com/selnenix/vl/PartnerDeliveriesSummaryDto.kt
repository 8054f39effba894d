/*
 * Holds three integer token totals: charged, courier reward and platform fee.
 */
package com.selnenix.vl

data class PartnerDeliveriesSummaryDto(val chargedTokensTotal: Int, val courierRewardTokensTotal: Int, val platformFeeTokensTotal: Int)
