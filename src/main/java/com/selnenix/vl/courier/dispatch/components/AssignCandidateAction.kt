/*
 * Binds one courier to the request view model, so invoking it asks to assign that courier.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.CourierDispatchCourierDto
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

internal class AssignCandidateAction(
    private val vm: CourierDispatchRequestViewModel,
    private val courier: CourierDispatchCourierDto,
) : () -> Unit {
    /**
     * Only asks for the assignment; whether it then goes ahead is left to the view model.
     */
    override fun invoke() {
        vm.askAssign(courier)
    }
}
