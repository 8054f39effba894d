/*
 * Builds a lambda forwarding the chosen fulfillment string to the view model's selectFulfillment.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SelectFulfillmentAction(viewModel: FoodCustomerCartViewModel) = { value: String ->
    viewModel.selectFulfillment(value)
}
