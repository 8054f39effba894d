/*
 * Forwards to the cart view model's onResume exactly as FoodCustomerCartResume does, as a separate
 * callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal class FoodCustomerCartResumeAgain(
    private val viewModel: FoodCustomerCartViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onResume()
    }
}
