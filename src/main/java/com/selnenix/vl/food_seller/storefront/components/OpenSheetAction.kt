/*
 * Adapts the view model's openSheet to a one-argument function, so UI code can request a sheet by
 * passing the chosen StorefrontSheet unchanged.
 */
package com.selnenix.vl.food_seller.storefront.components

import com.selnenix.vl.food_seller.storefront.FoodSellerStorefrontViewModel
import com.selnenix.vl.food_seller.storefront.StorefrontSheet

internal class OpenSheetAction(
    val viewModel: FoodSellerStorefrontViewModel,
) : (StorefrontSheet) -> Unit {

    override fun invoke(sheet: StorefrontSheet) {
        viewModel.openSheet(sheet)
    }
}
