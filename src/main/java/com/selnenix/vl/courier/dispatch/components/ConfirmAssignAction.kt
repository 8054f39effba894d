/*
 * Function object that tells the request view model to confirm the pending assignment.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

/**
 * Holds no courier itself; it confirms whichever assignment the view model is asking about.
 */
internal class ConfirmAssignAction(private val vm: CourierDispatchRequestViewModel) : () -> Unit {
    override fun invoke() {
        vm.confirmAssign()
    }
}
