/*
 * One partner point as read by `PartnerMapHtml.build`, which embeds its title, address,
 * coordinates, request counts, image and open state.
 */
package com.selnenix.vl

data class PartnerMapPointDto(
    val id: Int,
    val title: String,
    val address: String?,
    val serviceCityName: String?,
    val lat: Double,
    val lng: Double,
    val activeRequestsCount: Int,
    val completedTodayCount: Int,
    val imageUrl: String?,
    val isOpenNow: Boolean,
    val scheduleStatusLabel: String?,
)
