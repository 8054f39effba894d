/*
 * Builds a lambda forwarding the scheduled toggle value to setScheduled.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SetScheduledAction(viewModel: FoodCustomerCartViewModel) = { value: Boolean ->
    viewModel.setScheduled(value)
}
