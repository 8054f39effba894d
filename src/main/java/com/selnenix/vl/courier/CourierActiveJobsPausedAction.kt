/*
 * Wraps the active-jobs view model as a no-argument function that forwards to onScreenPaused.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.active_jobs.CourierActiveJobsViewModel

private class CourierActiveJobsPausedAction(
    private val viewModel: CourierActiveJobsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onScreenPaused()
    }
}
