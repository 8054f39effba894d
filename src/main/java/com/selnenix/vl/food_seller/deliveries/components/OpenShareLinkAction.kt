/*
 * Adapts openShareLink on the view model into a () -> Unit callback for UI code.
 */
package com.selnenix.vl.food_seller.deliveries.components

import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryDetailViewModel

internal class OpenShareLinkAction(
    private val viewModel: FoodSellerDeliveryDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openShareLink()
    }
}
