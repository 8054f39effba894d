/*
 * Builds a no-argument lambda that calls retryDeliveryQuote on the view model.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun RetryDeliveryQuoteAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.retryDeliveryQuote()
}
