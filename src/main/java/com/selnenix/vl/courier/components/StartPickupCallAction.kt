/*
 * Wraps CourierJobViewModel.startPickupCall as a no-argument function object usable as a UI
 * callback.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class StartPickupCallAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startPickupCall()
    }
}
