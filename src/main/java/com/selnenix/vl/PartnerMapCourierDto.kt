/*
 * Holds one courier's map snapshot: required id, name, coordinates, request count and token count;
 * the rest nullable.
 */
package com.selnenix.vl

data class PartnerMapCourierDto(
    val userId: Int,
    val fullName: String,
    val avatarUrl: String?,
    val courierType: String?,
    val serviceCityName: String?,
    val lat: Double,
    val lng: Double,
    val batteryPercent: Int?,
    val activeRequestsCount: Int,
    val shiftRewardTokens: Int,
    val recordedAt: String?,
)
