package com.selnenix.vl.errands

// ── Локация курьера ──

data class ErrandCourierLocationDto(
    val lat: Double,
    val lng: Double,
    val recordedAt: String?,
    val targetLat: Double?,
    val targetLng: Double?,
    val distanceToTargetM: Int?,
)
