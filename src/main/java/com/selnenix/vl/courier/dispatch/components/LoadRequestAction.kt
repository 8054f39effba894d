/*
 * Function object that asks the request view model to load the request.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

internal class LoadRequestAction(private val vm: CourierDispatchRequestViewModel) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
