/*
 * Adapts the view model's save to a one-argument function, so UI code can hand over an edited
 * storefront draft, passed unchanged.
 */
package com.selnenix.vl.food_seller.storefront.components

import com.selnenix.vl.FoodSellerStorefrontDto
import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel

internal class SaveStorefrontAction(
    val viewModel: FoodSellerStorefrontViewModel,
) : (FoodSellerStorefrontDto) -> Unit {

    override fun invoke(draft: FoodSellerStorefrontDto) {
        viewModel.save(draft)
    }
}
