/*
 * Wraps the view model's load call as a no-argument function object for UI callbacks.
 */
package com.selnenix.vl.food_seller.storefront.components

import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel

internal class LoadStorefrontAction(
    val viewModel: FoodSellerStorefrontViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.load()
    }
}
