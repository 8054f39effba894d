/*
 * Adapts CourierJobViewModel.handOverCustomerCash into a no-argument function object for passing
 * as a UI callback.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class HandOverCashAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.handOverCustomerCash()
    }
}
