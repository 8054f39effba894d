/*
 * Holds one QR campaign report: counts over a date window in a timezone, a per-bucket series,
 * device and link breakdowns, and analysis.
 */
package com.selnenix.vl

/**
 * As a data class, equality and copy() cover all fourteen properties.
 */
data class FoodSellerQrReportDto(
    val campaign: FoodSellerQrCampaignDto,
    val serverNow: String?,
    val timezone: String,
    val dateFrom: String,
    val dateTo: String,
    val total: Int,
    val today: Int,
    val last7d: Int,
    val qrLinksCount: Int,
    val activeQrLinksCount: Int,
    val series: List<FoodSellerQrSeriesPointDto>,
    val devices: List<FoodSellerQrDeviceDto>,
    val links: List<FoodSellerQrPointDto>,
    val analysis: FoodSellerQrAnalysisDto,
)
