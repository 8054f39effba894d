/*
 * Packs the orders view model's onPause call into a no-argument callback object.
 */
package com.selnenix.vl.food_customer

import com.selnenix.vl.food_customer.orders.FoodCustomerOrdersViewModel

internal class FoodCustomerOrdersPause(
    private val viewModel: FoodCustomerOrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPause()
    }
}
