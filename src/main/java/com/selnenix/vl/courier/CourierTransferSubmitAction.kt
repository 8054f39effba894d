/*
 * Adapts the transfer view model to a one-argument function: each chosen candidate DTO is passed
 * straight to submit.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierTransferCandidateDto
import com.selnenix.vl.courier.transfer.CourierTransferViewModel

private class CourierTransferSubmitAction(
    private val viewModel: CourierTransferViewModel,
) : (CourierTransferCandidateDto) -> Unit {
    override fun invoke(candidate: CourierTransferCandidateDto) {
        viewModel.submit(candidate)
    }
}
