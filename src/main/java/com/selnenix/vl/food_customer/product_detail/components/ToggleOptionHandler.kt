/*
 * Forwards an option id and then a mode integer, in that order, to the view model's toggleOption
 * as one two-argument callback.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel

private class ToggleOptionHandler(
    private val viewModel: FoodCustomerProductDetailViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(id: Int, mode: Int) = viewModel.toggleOption(id, mode)
}
