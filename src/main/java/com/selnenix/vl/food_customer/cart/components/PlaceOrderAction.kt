/*
 * Gives a placeOrder lambda, which CheckoutEventCollector hands to error dialogs from
 * mapCheckoutError.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun PlaceOrderAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.placeOrder()
}
