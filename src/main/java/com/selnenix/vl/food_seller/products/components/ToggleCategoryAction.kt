/*
 * Calls the view model's toggleCategory with the bound category's dto, and the callback itself
 * takes no arguments.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class ToggleCategoryAction(
    private val vm: FoodSellerProductsViewModel,
    private val cat: CategoryUi,
) : () -> Unit {
    override fun invoke() {
        vm.toggleCategory(cat.dto)
    }
}
