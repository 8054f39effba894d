/*
 * Binds one product to a card-click callback, so calling it with no arguments passes the whole
 * product.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.FoodPublicProductDto

internal class CardClickHandler(
    private val onCardClick: (FoodPublicProductDto) -> Unit,
    private val product: FoodPublicProductDto,
) : () -> Unit {
    override fun invoke() = onCardClick(product)
}
