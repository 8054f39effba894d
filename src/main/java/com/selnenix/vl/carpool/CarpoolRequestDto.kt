package com.selnenix.vl.carpool

// ---------------------------------------------------------------------------
// Попутчики: пассажир разместил заявку, нужен водитель.
// ---------------------------------------------------------------------------

data class CarpoolRequestDto(
    val id: Long,
    val fromCity: String,
    val toCity: String,
    val date: String,
    val status: String,
    val timeAfter: String?,
    val seatsNeeded: Int,
    val comment: String?,
    val compensationType: String?,
    val compensationAmount: Int?,
    val passengerId: Long?,
    val passengerName: String?,
    val passengerPhone: String?,
    val passengerVerified: Boolean?,
    val passengerAvatarUrl: String?,
    val passengerRatingAvg: Double?,
    val passengerRatingCount: Int
)
