/*
 * Function object that tells the request view model to dismiss the pending assignment.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

internal class DismissAssignAction(private val vm: CourierDispatchRequestViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissAssign()
    }
}
