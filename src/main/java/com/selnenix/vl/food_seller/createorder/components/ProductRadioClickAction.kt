package com.selnenix.vl.food_seller.createorder.components

import com.selnenix.vl.FoodSellerProductDto

/**
 * Click handler for a product's radio button that sends the captured product's id to onSelect.
 */
private class ProductRadioClickAction(
    private val onSelect: (Int) -> Unit,
    private val product: FoodSellerProductDto,
) : () -> Unit {
    override fun invoke() {
        onSelect(product.id)
    }
}
