/*
 * Holds one result of a seller's QR link analysis.
 */
package com.selnenix.vl

data class FoodSellerQrAnalysisDto(
    val bestLinkTitle: String?,
    val bestBucketLabel: String?,
    val trend: String,
    val weakLinksCount: Int,
)
