/*
 * Behaves like CourierCabinetReloadAction: each invocation calls the cabinet view model's reload.
 */
package com.selnenix.vl.courier

private class CourierCabinetSecondReloadAction(
    private val viewModel: CourierCabinetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
