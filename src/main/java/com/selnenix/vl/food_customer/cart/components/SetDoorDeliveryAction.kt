/*
 * Builds a lambda forwarding the door delivery toggle value to setDoorDelivery.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SetDoorDeliveryAction(viewModel: FoodCustomerCartViewModel) = { value: Boolean ->
    viewModel.setDoorDelivery(value)
}
