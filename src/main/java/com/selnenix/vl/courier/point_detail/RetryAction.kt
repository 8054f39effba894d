/*
 * Function object that calls the view model's retry on each invocation.
 */
package com.selnenix.vl.courier.point_detail

private class RetryAction(private val viewModel: CourierPointDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
