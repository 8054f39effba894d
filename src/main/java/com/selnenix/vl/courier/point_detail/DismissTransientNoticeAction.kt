/*
 * Function object that forwards each invocation to the view model's dismissTransientNotice.
 */
package com.selnenix.vl.courier.point_detail

private class DismissTransientNoticeAction(private val viewModel: CourierPointDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissTransientNotice()
    }
}
