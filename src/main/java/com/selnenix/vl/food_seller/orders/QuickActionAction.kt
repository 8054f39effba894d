package com.selnenix.vl.food_seller.orders

/**
 * The first argument is the order id, the second the quick action's target status.
 */
internal class QuickActionAction(
    private val viewModel: FoodSellerOrdersViewModel,
) : (Int, String) -> Unit {
    override fun invoke(p1: Int, p2: String) {
        viewModel.applyQuickAction(p1, p2)
    }
}
