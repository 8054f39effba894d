/*
 * Wraps CourierJobViewModel.startOrderCall as a no-argument function object for UI callbacks.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class StartOrderCallAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startOrderCall()
    }
}
