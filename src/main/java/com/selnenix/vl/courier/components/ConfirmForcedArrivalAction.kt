/*
 * A no-argument function object whose every invocation forwards to
 * CourierJobViewModel.confirmForcedArrival.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class ConfirmForcedArrivalAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmForcedArrival()
    }
}
