/*
 * Forwards the product and its selected flag unchanged to toggleProduct, and unlike the other
 * actions it binds no category or id.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class ToggleProductAction(
    private val vm: FoodSellerProductsViewModel,
) : (FoodSellerProductDto, Boolean) -> Unit {
    override fun invoke(product: FoodSellerProductDto, selected: Boolean) {
        vm.toggleProduct(product, selected)
    }
}
