/*
 * Adapts the view model's refresh call into a no-argument callback object.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchHomeViewModel

class CourierDispatchHomeRefreshAction(
    private val viewModel: CourierDispatchHomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
