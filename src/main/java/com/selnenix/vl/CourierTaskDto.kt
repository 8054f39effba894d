/*
 * Holds one courier task as a flat, read-only record: its schedule window, goal and progress,
 * token rewards, quality limits next to the courier's measured values, status timestamps, and
 * nested lists of reward tiers and progress entries.
 */
package com.selnenix.vl

/**
 * Being a data class, it gets equals, hashCode, toString and copy over every constructor property,
 * and since all are val, changes go through copy.
 */
data class CourierTaskDto(
    val id: Int,
    val title: String,
    val description: String?,
    val startsAt: String?,
    val endsAt: String?,
    val timezone: String?,
    val conditionType: String,
    val conditionLabel: String,
    val targetValue: Int,
    val progressValue: Int,
    val progressLabel: String,
    val progressPercent: Int,
    val rewardTokens: Int,
    val rewardTiers: List<CourierTaskRewardTierDto>,
    val rewardedTokens: Int,
    val remainingValue: Int,
    val activeWeekdays: List<Int>,
    val dailyStartMinute: Int?,
    val dailyEndMinute: Int?,
    val maxCourierCancellations: Int?,
    val courierCancellations: Int,
    val minRating: Double?,
    val minRatingCount: Int?,
    val rating: Double?,
    val ratingCount: Int,
    val minOnTimePercent: Double?,
    val onTimePercent: Double?,
    val onTimeSampleCount: Int,
    val minAcceptancePercent: Double?,
    val acceptancePercent: Double?,
    val offersReceived: Int,
    val qualityPassed: Boolean,
    val rewardError: String?,
    val status: String,
    val completedAt: String?,
    val rewardedAt: String?,
    val serviceCityName: String?,
    val progressEntries: List<CourierTaskProgressEntryDto>,
)
