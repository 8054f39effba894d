/*
 * Calls the same dismissAssign as DismissAssignAction, but as its own class for sheet dismissal.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

internal class DismissAssignFromSheetAction(private val vm: CourierDispatchRequestViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissAssign()
    }
}
