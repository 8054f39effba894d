/*
 * Builds a click lambda for the order button that calls placeOrder.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun PlaceOrderButtonAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.placeOrder()
}
