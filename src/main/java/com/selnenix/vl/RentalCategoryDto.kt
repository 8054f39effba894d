/*
 * Holds one rental category with an optional icon; count defaults to zero.
 */
package com.selnenix.vl

data class RentalCategoryDto(
    val id: Int,
    val name: String,
    val icon: String?,
    val availableCount: Int = 0
)
