/*
 * Holds a courier's delivery statistics and reviews as immutable data.
 */
package com.selnenix.vl

data class CourierDeliveryStatsDto(
    val ratingAvg: Double?,
    val ratingCount: Int,
    val breakdown: Map<Int, Int>,
    val deliveredCount: Int,
    val paidOutTokens: Int,
    val pendingPayoutTokens: Int,
    val experiencePoints: Int,
    val reviews: List<CourierDeliveryReviewDto>,
) {
    /**
     * Recomputed on each access, so breakdown {5=3, 4=1} gives 4.
     */
    val totalReviews: Int get() = breakdown.values.sum()
}
