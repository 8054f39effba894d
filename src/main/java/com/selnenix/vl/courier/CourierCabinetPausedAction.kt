/*
 * Adapts the cabinet view model to a function calling onScreenPaused.
 */
package com.selnenix.vl.courier

private class CourierCabinetPausedAction(
    private val viewModel: CourierCabinetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onScreenPaused()
    }
}
