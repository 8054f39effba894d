/*
 * Forwards each search text change, unchanged, to the view model's onSearchChange.
 */
package com.selnenix.vl.food_seller.orders

internal class SearchChangeAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onSearchChange(text)
    }
}
