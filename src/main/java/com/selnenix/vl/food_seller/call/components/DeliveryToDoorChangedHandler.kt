/*
 * Adapts FreeCourierViewModel into a Boolean callback that forwards the delivery-to-door toggle
 * value unchanged.
 */
package com.selnenix.vl.food_seller.call.components

import com.selnenix.vl.food_seller.call.FreeCourierViewModel

private class DeliveryToDoorChangedHandler(
    private val viewModel: FreeCourierViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.onDeliveryToDoorChanged(value)
    }
}
