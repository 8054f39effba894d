/*
 * Bundles a list of campaigns with a total count, a timezone and a nullable server time.
 */
package com.selnenix.vl

data class FoodSellerQrCampaignPageDto(
    val items: List<FoodSellerQrCampaignDto>,
    val total: Int,
    val timezone: String,
    val serverNow: String?,
)
