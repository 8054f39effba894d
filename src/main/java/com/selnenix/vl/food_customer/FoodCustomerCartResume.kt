/*
 * Packs the cart view model's onResume call into a no-argument callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal class FoodCustomerCartResume(
    private val viewModel: FoodCustomerCartViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onResume()
    }
}
