/*
 * Offer record like CourierOfferDetailDto, but without courierUserId, with an added offerExpiresAt
 * string, and nesting CourierRequestSummaryDto rather than the detail type.
 */
package com.selnenix.vl

data class CourierOfferSummaryDto(
    val requestId: Int,
    val requestPublicCode: String?,
    val offerBonusPercentBps: Int?,
    val offerBaseRewardTokens: Int?,
    val offerRewardTokens: Int?,
    val status: String,
    val sentAt: String?,
    val offerExpiresAt: String?,
    val viewedAt: String?,
    val acceptedAt: String?,
    val declinedAt: String?,
    val expiredAt: String?,
    val request: CourierRequestSummaryDto?
)
