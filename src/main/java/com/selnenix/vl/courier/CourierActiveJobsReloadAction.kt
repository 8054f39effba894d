/*
 * Wraps the active-jobs view model as a no-argument function; every invocation calls reload.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.active_jobs.CourierActiveJobsViewModel

private class CourierActiveJobsReloadAction(
    private val viewModel: CourierActiveJobsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
