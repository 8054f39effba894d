/*
 * Adapts FreeCourierViewModel into a String callback that passes each chosen customer payment
 * method straight through.
 */
package com.selnenix.vl.food_seller.call.components

import com.selnenix.vl.food_seller.call.FreeCourierViewModel

private class CustomerPaymentMethodChangedHandler(
    private val viewModel: FreeCourierViewModel,
) : (String) -> Unit {
    override fun invoke(method: String) {
        viewModel.onCustomerPaymentMethodChanged(method)
    }
}
