/*
 * Adapts onShareLinkSent into a (String) -> Unit callback that passes the sent link to the view
 * model unchanged.
 */
package com.selnenix.vl.food_seller.deliveries.components

import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryDetailViewModel

internal class ShareLinkSentAction(
    private val viewModel: FoodSellerDeliveryDetailViewModel,
) : (String) -> Unit {
    override fun invoke(link: String) {
        viewModel.onShareLinkSent(link)
    }
}
