/*
 * Adapts FreeCourierViewModel into a String callback that forwards each customer payment amount
 * edit unchanged.
 */
package com.selnenix.vl.food_seller.call.components

import com.selnenix.vl.food_seller.call.FreeCourierViewModel

private class CustomerPaymentAmountChangedHandler(
    private val viewModel: FreeCourierViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onCustomerPaymentAmountChanged(value)
    }
}
