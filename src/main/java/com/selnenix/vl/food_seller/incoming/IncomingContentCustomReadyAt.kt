/*
 * Adapts custom ready-time selection into a `(Long) -> Unit` callback that takes epoch
 * milliseconds.
 */
package com.selnenix.vl.food_seller.incoming

internal class IncomingContentCustomReadyAt(
    private val receiver: FoodIncomingOrderViewModel,
) : (Long) -> Unit {
    override fun invoke(epochMillis: Long) {
        receiver.selectCustomReadyAt(epochMillis)
    }
}
