/*
 * Packs the catalog view model's onPause call into a no-argument callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogViewModel

internal class FoodCustomerCatalogPause(
    private val viewModel: FoodCustomerCatalogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPause()
    }
}
