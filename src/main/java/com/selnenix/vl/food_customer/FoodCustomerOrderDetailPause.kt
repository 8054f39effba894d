/*
 * Packs the order detail view model's onPause call into a no-argument callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel

internal class FoodCustomerOrderDetailPause(
    private val viewModel: FoodCustomerOrderDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPause()
    }
}
