/*
 * Wraps the view model's `load` call as a reusable no-argument callback.
 */
package com.selnenix.vl.food_seller.incoming

internal class FoodIncomingOrderLoadAction(
    private val receiver: FoodIncomingOrderViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.load()
    }
}
