/*
 * Holds a food product's pricing mode plus variant and modifier-group lists, all with defaults.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding fills in any field the input leaves out.
 */
@Serializable
data class FoodAdvancedConfigurationDto(
    val pricingSemantics: String = "base_plus_deltas",
    val variants: List<FoodProductVariantDto> = emptyList(),
    val modifierGroups: List<FoodModifierGroupDto> = emptyList(),
)
