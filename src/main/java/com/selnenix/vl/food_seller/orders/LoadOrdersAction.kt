/*
 * A no-argument callback that calls the view model's load each time it runs.
 */
package com.selnenix.vl.food_seller.orders

internal class LoadOrdersAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
