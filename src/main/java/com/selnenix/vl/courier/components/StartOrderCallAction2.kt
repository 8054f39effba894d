/*
 * Same behaviour as StartOrderCallAction: each invoke calls startOrderCall on the held view model.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class StartOrderCallAction2(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startOrderCall()
    }
}
