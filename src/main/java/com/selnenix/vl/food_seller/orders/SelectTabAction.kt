/*
 * A callback that hands the chosen tab to the view model's selectTab.
 */
package com.selnenix.vl.food_seller.orders

internal class SelectTabAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : (OrderTab) -> Unit {
    override fun invoke(tab: OrderTab) {
        viewModel.selectTab(tab)
    }
}
