/*
 * Pairs a category with its products and whether its section is currently expanded.
 */
package com.selnenix.vl.food_seller.products

import com.selnenix.vl.FoodSellerCategoryDto
import com.selnenix.vl.FoodSellerProductDto

internal data class CategoryUi(
    val dto: FoodSellerCategoryDto,
    val products: List<FoodSellerProductDto>,
    val expanded: Boolean,
)
