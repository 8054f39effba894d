/*
 * Describes a category of a storefront with its name, sort order and active flag.
 */
package com.selnenix.vl

data class FoodSellerCategoryDto(
    val id: Int,
    val storefrontId: Int,
    val name: String,
    val sortOrder: Int,
    val isActive: Boolean
)
