/*
 * Wraps the view model's toggleIngredients call in a no-argument function object that can be
 * handed out as a callback.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel

private class ToggleIngredientsHandler(
    private val viewModel: FoodCustomerProductDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleIngredients()
}
