/*
 * Binds one product to an add-to-cart callback, so calling it with no arguments passes that
 * product's id.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.FoodPublicProductDto

internal class AddToCartClickHandler(
    private val onAddToCart: (Int) -> Unit,
    private val product: FoodPublicProductDto,
) : () -> Unit {
    override fun invoke() = onAddToCart(product.id)
}
