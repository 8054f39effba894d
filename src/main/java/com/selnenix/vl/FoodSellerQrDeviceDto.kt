/*
 * Pairs a device type name with an integer total as one value.
 */
package com.selnenix.vl

data class FoodSellerQrDeviceDto(
    val deviceType: String,
    val total: Int,
)
