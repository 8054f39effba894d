/*
 * Holds one point linked to a campaign id, with a title, optional placement texts, a status and
 * visit counts per device.
 */
package com.selnenix.vl

data class FoodSellerQrPointDto(
    val id: Int,
    val campaignId: Int,
    val title: String,
    val district: String?,
    val placement: String?,
    val status: String,
    val visitsCount: Int,
    val visitsAndroid: Int,
    val visitsIphone: Int,
    val visitsOther: Int,
)
