package com.selnenix.vl.food_seller.createorder.components

import com.selnenix.vl.FoodSellerProductDto

/**
 * Click handler for a whole product row. It sends the same product id as the radio action.
 */
private class ProductRowClickAction(
    private val onSelect: (Int) -> Unit,
    private val product: FoodSellerProductDto,
) : () -> Unit {
    override fun invoke() {
        onSelect(product.id)
    }
}
