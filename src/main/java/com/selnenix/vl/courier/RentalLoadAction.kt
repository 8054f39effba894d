/*
 * Adapts the rental view model to a no-argument function calling load.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.rental.RentalViewModel

private class RentalLoadAction(
    private val viewModel: RentalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
