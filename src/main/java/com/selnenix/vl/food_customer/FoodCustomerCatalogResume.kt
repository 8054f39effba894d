/*
 * Packs the catalog view model's onResume call into a no-argument callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogViewModel

internal class FoodCustomerCatalogResume(
    private val viewModel: FoodCustomerCatalogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onResume()
    }
}
