/*
 * A serializable modifier group and its options, where JSON may omit every field except id and
 * name, giving an optional, active, "multiple" group.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodModifierGroupDto(
    val id: Int,
    val name: String,
    val selectionType: String = "multiple",
    val isRequired: Boolean = false,
    val minSelected: Int = 0,
    val maxSelected: Int? = null,
    val isActive: Boolean = true,
    val sortOrder: Int = 0,
    val options: List<FoodModifierOptionDto> = emptyList()
)
