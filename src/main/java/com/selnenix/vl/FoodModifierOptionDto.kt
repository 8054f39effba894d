package com.selnenix.vl

import kotlinx.serialization.Serializable

/**
 * One option of a modifier group. Absent JSON fields decode as zero price delta, active,
 * non-default, sort order zero.
 */
@Serializable
data class FoodModifierOptionDto(
    val id: Int,
    val name: String,
    val priceDelta: Int = 0,
    val isDefault: Boolean = false,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
