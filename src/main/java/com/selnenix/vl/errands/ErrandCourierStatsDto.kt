/*
 * Bundles a courier's rating, per-key review counts, order tallies, earnings, fee tokens and
 * review list.
 */
package com.selnenix.vl.errands

data class ErrandCourierStatsDto(
    val rating: ErrandRatingDto?,
    val breakdown: Map<Int, Int>,
    val completedCount: Int,
    val canceledCount: Int,
    val earnedKopecks: Int,
    val feeSpentTokens: Int,
    val reviews: List<ErrandCourierReviewDto>,
) {
    /**
     * Adds up the breakdown's counts, so {5:3, 4:1} gives 4 and an empty map gives 0.
     */
    val totalReviews: Int get() = breakdown.values.sum()
}
