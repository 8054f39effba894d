/*
 * Calls the view model's toggleExpand with the id that was fixed at construction.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class ToggleExpandAction(
    private val vm: FoodSellerProductsViewModel,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        vm.toggleExpand(id)
    }
}
