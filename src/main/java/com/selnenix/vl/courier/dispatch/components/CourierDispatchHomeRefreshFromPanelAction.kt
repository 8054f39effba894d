/*
 * Exposes the view model's refresh as a no-argument callback, same as the plain refresh action.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierDispatchHomeViewModel

class CourierDispatchHomeRefreshFromPanelAction(
    private val viewModel: CourierDispatchHomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
