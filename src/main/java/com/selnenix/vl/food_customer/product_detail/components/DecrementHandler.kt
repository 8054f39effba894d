/*
 * Wraps the view model's decrement call in a no-argument function object that can be handed out as
 * a callback.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel

private class DecrementHandler(
    private val viewModel: FoodCustomerProductDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.decrement()
}
