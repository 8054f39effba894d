/*
 * Holds one partner point's display details, its active and open-now flags, and its totals of
 * deliveries and of tokens charged, paid to couriers and taken as platform fees.
 */
package com.selnenix.vl

data class PartnerPointDto(
    val id: Int,
    val title: String,
    val pointTitle: String?,
    val city: String?,
    val address: String?,
    val serviceCityName: String?,
    val logoUrl: String?,
    val isActive: Boolean,
    val isOpenNow: Boolean,
    val isFreeCourierSource: Boolean,
    val scheduleStatusLabel: String?,
    val deliveriesCount: Int,
    val chargedTokensTotal: Int,
    val courierRewardTokensTotal: Int,
    val platformFeeTokensTotal: Int,
)
