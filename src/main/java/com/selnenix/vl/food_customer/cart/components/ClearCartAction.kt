/*
 * Builds a no-argument lambda that asks the view model to empty the cart.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun ClearCartAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.clearCart()
}
