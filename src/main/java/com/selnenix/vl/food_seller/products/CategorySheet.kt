/*
 * Tells which category sheet is open: creating a category, or renaming the carried one.
 */
package com.selnenix.vl.food_seller.products

import com.selnenix.vl.FoodSellerCategoryDto

internal sealed interface CategorySheet {
    data object Create : CategorySheet
    data class Rename(val category: FoodSellerCategoryDto) : CategorySheet
}
