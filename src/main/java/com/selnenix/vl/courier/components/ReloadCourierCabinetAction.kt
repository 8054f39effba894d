/*
 * Function object that asks the cabinet view model to reload when invoked.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierCabinetViewModel

internal class ReloadCourierCabinetAction(
    private val viewModel: CourierCabinetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
