/*
 * Adapts the cabinet view model to a function that calls reload.
 */
package com.selnenix.vl.courier

private class CourierCabinetReloadAction(
    private val viewModel: CourierCabinetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
