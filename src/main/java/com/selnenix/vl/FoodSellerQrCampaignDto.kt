/*
 * Holds one QR campaign as immutable values: ids, texts, status, nullable start, end, creation and
 * update times as strings, and visit counters.
 */
package com.selnenix.vl

data class FoodSellerQrCampaignDto(
    val id: Int,
    val storefrontId: Int,
    val storefrontTitle: String?,
    val title: String,
    val description: String?,
    val targetUrl: String,
    val status: String,
    val startsAt: String?,
    val endsAt: String?,
    val qrLinksCount: Int,
    val visitsCount: Int,
    val visitsToday: Int,
    val visits7d: Int,
    val serviceCityTimezone: String,
    val createdAt: String?,
    val updatedAt: String?,
)
