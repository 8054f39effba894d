package com.selnenix.vl

/** What cancelling a booking would cost: the penalty and the hours left before the rental starts. */
data class BikeRentalCancelPreviewDto(
    val penaltyTokens: Int,
    val hoursToStart: Double,
)
