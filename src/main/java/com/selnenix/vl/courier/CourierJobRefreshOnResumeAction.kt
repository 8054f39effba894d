/*
 * Adapts the job view model to a function that calls refreshOnResume.
 */
package com.selnenix.vl.courier

private class CourierJobRefreshOnResumeAction(
    private val viewModel: CourierJobViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshOnResume()
    }
}
