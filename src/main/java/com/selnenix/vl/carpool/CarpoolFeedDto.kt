package com.selnenix.vl.carpool

/**
 * Лента поездок и заявок на сегодня и завтра.
 */
data class CarpoolFeedDto(
    val ridesToday: List<CarpoolRideDto>,
    val ridesTomorrow: List<CarpoolRideDto>,
    val requestsToday: List<CarpoolRequestDto>,
    val requestsTomorrow: List<CarpoolRequestDto>
)
