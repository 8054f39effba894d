/*
 * Serializable record of a named bundle group, holding its item list and two selection-count
 * bounds.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodPublicBundleGroupDto(
    val id: Int,
    val name: String,
    val minSelected: Int,
    val maxSelected: Int,
    val items: List<FoodPublicBundleItemDto>
)
