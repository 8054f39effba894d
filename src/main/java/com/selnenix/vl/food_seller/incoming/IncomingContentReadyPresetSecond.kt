/*
 * A separate type that forwards minutes to `selectReadyPreset`, the same call the first preset
 * class makes.
 */
package com.selnenix.vl.food_seller.incoming

internal class IncomingContentReadyPresetSecond(
    private val receiver: FoodIncomingOrderViewModel,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        receiver.selectReadyPreset(minutes)
    }
}
