/*
 * Holds one report series point: a bucket, its label and a total.
 */
package com.selnenix.vl

data class FoodSellerQrSeriesPointDto(
    val bucket: String,
    val label: String,
    val total: Int,
)
