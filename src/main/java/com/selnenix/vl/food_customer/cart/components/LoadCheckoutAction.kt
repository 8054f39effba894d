/*
 * Builds a no-argument lambda calling load, the same call LoadCartAction makes.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun LoadCheckoutAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.load()
}
