/*
 * Serializable choice of one item in a group, plus optional variant and modifier ids.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodBundleSelectionDto(
    val groupId: Int,
    val itemId: Int,
    val variantId: Int? = null,
    val modifierOptionIds: List<Int> = emptyList(),
)
