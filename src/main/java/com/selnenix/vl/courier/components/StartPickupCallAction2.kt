/*
 * Same behaviour as StartPickupCallAction: each invoke calls startPickupCall on the held view
 * model instance.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class StartPickupCallAction2(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startPickupCall()
    }
}
