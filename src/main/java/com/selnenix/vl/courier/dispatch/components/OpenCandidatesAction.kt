/*
 * Function object that tells the request view model to open the candidate list.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

internal class OpenCandidatesAction(private val vm: CourierDispatchRequestViewModel) : () -> Unit {
    override fun invoke() {
        vm.openCandidates()
    }
}
