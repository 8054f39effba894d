/*
 * Carries one partner-facing task as plain data: its schedule, completion condition, reward and
 * budget totals, eligibility thresholds, and aggregate and per-participant progress.
 */
package com.selnenix.vl

/**
 * Start and end times stay as unparsed strings next to a separate timezone; the nullable limit and
 * threshold fields may be absent, while the budget totals cannot be null.
 */
data class PartnerTaskDto(
    val id: Int,
    val serviceCityId: Int,
    val serviceCityName: String?,
    val title: String,
    val description: String?,
    val startsAt: String?,
    val endsAt: String?,
    val timezone: String?,
    val conditionType: String,
    val conditionLabel: String,
    val targetValue: Int,
    val rewardTokens: Int,
    val rewardTiers: List<CourierTaskRewardTierDto>,
    val budgetLimitTokens: Int?,
    val budgetForecastTokens: Int,
    val budgetRewardedTokens: Int,
    val budgetRemainingTokens: Int,
    val maxCourierCancellations: Int?,
    val minRating: Double?,
    val minRatingCount: Int?,
    val minOnTimePercent: Double?,
    val minAcceptancePercent: Double?,
    val participantsTotal: Int,
    val participantsActive: Int,
    val participantsCompleted: Int,
    val participantsRewarded: Int,
    val avgProgressPercent: Int,
    val topProgressPercent: Int,
    val achievements: PartnerTaskAchievementsDto,
    val participants: List<PartnerTaskParticipantDto>,
)
