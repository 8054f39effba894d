/*
 * Holds one courier's participation in a partner task, with progress, reward outcome and quality
 * metrics, using nullable fields for values that may be absent.
 */
package com.selnenix.vl

/**
 * As a data class, its generated equality, hashing and copy cover all twenty fields.
 */
data class PartnerTaskParticipantDto(
    val id: Int,
    val courierUserId: Int,
    val courierName: String?,
    val courierPhone: String?,
    val status: String,
    val progressValue: Int,
    val progressPercent: Int,
    val remainingValue: Int,
    val completedAt: String?,
    val rewardedAt: String?,
    val rewardedTokens: Int,
    val courierCancellations: Int,
    val rating: Double?,
    val ratingCount: Int,
    val onTimePercent: Double?,
    val onTimeSampleCount: Int,
    val acceptancePercent: Double?,
    val offersReceived: Int,
    val qualityPassed: Boolean,
    val rewardError: String?
)
