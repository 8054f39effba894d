/*
 * Serializable bundle entry linking a nested product to its quantity, price delta, variant mode
 * and a fixed variant id that may be null.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodPublicBundleItemDto(
    val id: Int,
    val productId: Int,
    val quantity: Int,
    val priceDelta: Int,
    val variantMode: String,
    val fixedVariantId: Int?,
    val product: FoodPublicProductDto
)
