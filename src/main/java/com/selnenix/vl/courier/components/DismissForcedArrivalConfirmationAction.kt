/*
 * Function object that forwards each no-argument invocation to
 * CourierJobViewModel.dismissForcedArrivalConfirmation, adding no logic of its own.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class DismissForcedArrivalConfirmationAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissForcedArrivalConfirmation()
    }
}
