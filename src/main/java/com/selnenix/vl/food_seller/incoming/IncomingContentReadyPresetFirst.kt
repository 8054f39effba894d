/*
 * Forwards a chosen preset, in minutes, to the view model's `selectReadyPreset`.
 */
package com.selnenix.vl.food_seller.incoming

internal class IncomingContentReadyPresetFirst(
    private val receiver: FoodIncomingOrderViewModel,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        receiver.selectReadyPreset(minutes)
    }
}
