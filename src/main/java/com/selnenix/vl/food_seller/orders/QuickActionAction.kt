/*
 * Passes an order id and a target status straight to the view model's applyQuickAction.
 */
package com.selnenix.vl.food_seller.orders

internal class QuickActionAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : (Int, String) -> Unit {
    override fun invoke(orderId: Int, targetStatus: String) {
        viewModel.applyQuickAction(orderId, targetStatus)
    }
}
