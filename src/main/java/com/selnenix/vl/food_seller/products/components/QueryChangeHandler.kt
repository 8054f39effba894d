/*
 * Adapts the view model's setQuery into a (String) -> Unit callback that passes each query
 * unchanged.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

private class QueryChangeHandler(
    private val viewModel: FoodSellerProductsViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
