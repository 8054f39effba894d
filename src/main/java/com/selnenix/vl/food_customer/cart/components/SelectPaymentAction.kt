/*
 * Builds a lambda forwarding the chosen payment string to selectPayment.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SelectPaymentAction(viewModel: FoodCustomerCartViewModel) = { value: String ->
    viewModel.selectPayment(value)
}
