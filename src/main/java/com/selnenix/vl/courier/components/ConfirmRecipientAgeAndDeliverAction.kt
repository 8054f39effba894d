/*
 * Function object that, when invoked with no arguments, calls
 * CourierJobViewModel.confirmRecipientAgeAndDeliver and nothing else.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobViewModel

class ConfirmRecipientAgeAndDeliverAction(private val viewModel: CourierJobViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRecipientAgeAndDeliver()
    }
}
