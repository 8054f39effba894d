/*
 * Behaves like CourierCabinetPausedAction: each invocation calls the cabinet view model's
 * onScreenPaused.
 */
package com.selnenix.vl.courier

private class CourierCabinetSecondPausedAction(
    private val viewModel: CourierCabinetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onScreenPaused()
    }
}
