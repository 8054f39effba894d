/*
 * Adapts confirmCashReceived on the view model into a () -> Unit callback, calling it once per
 * invocation.
 */
package com.selnenix.vl.food_seller.deliveries.components

import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryDetailViewModel

internal class ConfirmCashAction(
    private val viewModel: FoodSellerDeliveryDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCashReceived()
    }
}
