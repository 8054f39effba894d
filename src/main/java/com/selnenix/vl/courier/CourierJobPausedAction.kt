/*
 * Adapts the job view model to a function calling onScreenPaused.
 */
package com.selnenix.vl.courier

private class CourierJobPausedAction(
    private val viewModel: CourierJobViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onScreenPaused()
    }
}
