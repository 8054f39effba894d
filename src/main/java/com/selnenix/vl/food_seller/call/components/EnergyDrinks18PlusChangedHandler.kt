/*
 * Adapts FreeCourierViewModel into a Boolean callback that forwards the 18+ energy drinks toggle
 * value unchanged.
 */
package com.selnenix.vl.food_seller.call.components

import com.selnenix.vl.food_seller.call.FreeCourierViewModel

private class EnergyDrinks18PlusChangedHandler(
    private val viewModel: FreeCourierViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.onEnergyDrinks18PlusChanged(value)
    }
}
