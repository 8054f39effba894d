/*
 * A single reward tier with its threshold, token reward and reached state.
 */
package com.selnenix.vl

data class CourierTaskRewardTierDto(
    val id: Int,
    val thresholdValue: Int,
    val rewardTokens: Int,
    val reached: Boolean,
    val status: String,
    val rewardedAt: String?,
)
