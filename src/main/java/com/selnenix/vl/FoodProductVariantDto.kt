/*
 * Serializable variant; omitted fields decode as priceDelta 0, not default, active, sortOrder 0.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodProductVariantDto(
    val id: Int,
    val name: String,
    val priceDelta: Int = 0,
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
