/*
 * Behaves like DismissForcedArrivalConfirmationAction: invoke calls
 * dismissForcedArrivalConfirmation on the held view model, with no extra logic.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class DismissForcedArrivalConfirmationAction2(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissForcedArrivalConfirmation()
    }
}
