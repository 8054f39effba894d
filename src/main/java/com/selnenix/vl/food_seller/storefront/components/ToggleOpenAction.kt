/*
 * Wraps the view model's toggleOpen call as a no-argument function object for UI callbacks.
 */
package com.selnenix.vl.food_seller.storefront.components

import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel

internal class ToggleOpenAction(
    val viewModel: FoodSellerStorefrontViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleOpen()
    }
}
