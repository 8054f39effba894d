/*
 * Zero-argument callback object that forwards each invocation to the view model's retry.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierTasksViewModel

private class CourierRetryAction(
    private val viewModel: CourierTasksViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
