/*
 * Turns a category delete into a no-argument callback that passes the bound category's dto to the
 * view model's deleteCategory.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class DeleteCategoryAction(
    private val vm: FoodSellerProductsViewModel,
    private val cat: CategoryUi,
) : () -> Unit {
    override fun invoke() {
        vm.deleteCategory(cat.dto)
    }
}
