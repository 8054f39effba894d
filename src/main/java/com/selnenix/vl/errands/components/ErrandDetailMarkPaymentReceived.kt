/*
 * Adapts the view model's markPaymentReceived call into a no-argument function usable as a click
 * callback.
 */
package com.selnenix.vl.errands.components

import com.selnenix.vl.errands.ErrandsViewModel

internal class ErrandDetailMarkPaymentReceived(
    private val viewModel: ErrandsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.markPaymentReceived()
    }
}
