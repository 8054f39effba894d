package com.selnenix.vl.carpool

// ---------------------------------------------------------------------------
// CarpoolResponse — отклик пассажира на поездку водителя
// ---------------------------------------------------------------------------

data class CarpoolResponseDto(
    val id: Long,
    val status: String,
    val message: String?,
    val createdAt: String,
    val ride: CarpoolResponseRideDto,
    val passenger: CarpoolResponsePassengerDto,
    val reviews: List<CarpoolResponseReviewDto>
)
