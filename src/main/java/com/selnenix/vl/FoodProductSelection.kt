/*
 * Serializable pick of an optional variant id plus modifier option ids, defaulting to none.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodProductSelection(
    val variantId: Int? = null,
    val modifierOptionIds: List<Int> = emptyList()
)
