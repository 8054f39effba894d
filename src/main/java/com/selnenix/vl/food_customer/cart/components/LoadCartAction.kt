/*
 * Builds a no-argument lambda that reloads data through the view model's load.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun LoadCartAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.load()
}
