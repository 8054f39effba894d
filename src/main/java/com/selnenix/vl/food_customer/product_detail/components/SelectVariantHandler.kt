/*
 * Forwards a chosen variant id to the view model's selectVariant, so the object works as an (Int)
 * -> Unit callback.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel

private class SelectVariantHandler(
    private val viewModel: FoodCustomerProductDetailViewModel,
) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.selectVariant(id)
}
