/*
 * Wraps the view model's closeSheet call as a no-argument function object for UI callbacks.
 */
package com.selnenix.vl.food_seller.storefront.components

import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel

internal class CloseSheetAction(
    val viewModel: FoodSellerStorefrontViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.closeSheet()
    }
}
