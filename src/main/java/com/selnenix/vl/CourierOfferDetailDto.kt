/*
 * Holds a courier's offer on one request: nullable reward figures, a non-null status string,
 * nullable stage-time strings and optional nested request detail.
 */
package com.selnenix.vl

data class CourierOfferDetailDto(
    val requestId: Int,
    val requestPublicCode: String?,
    val courierUserId: Int,
    val offerBonusPercentBps: Int?,
    val offerBaseRewardTokens: Int?,
    val offerRewardTokens: Int?,
    val status: String,
    val sentAt: String?,
    val viewedAt: String?,
    val acceptedAt: String?,
    val declinedAt: String?,
    val expiredAt: String?,
    val request: CourierRequestDetailDto?
)
