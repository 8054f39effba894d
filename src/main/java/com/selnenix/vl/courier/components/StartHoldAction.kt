/*
 * One-argument function object passing the given status string unchanged to
 * CourierJobViewModel.startHold.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class StartHoldAction(private val viewModel: CourierJobViewModel) : (String) -> Unit {
    override fun invoke(status: String) {
        viewModel.startHold(status)
    }
}
