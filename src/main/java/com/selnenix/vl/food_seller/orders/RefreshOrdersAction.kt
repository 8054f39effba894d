/*
 * A no-argument callback that calls the view model's refresh each time it runs.
 */
package com.selnenix.vl.food_seller.orders

internal class RefreshOrdersAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
