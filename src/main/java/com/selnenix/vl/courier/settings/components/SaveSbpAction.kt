/*
 * Turns the view model's saveSbp call into a no-argument function value that can be passed as a
 * callback.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class SaveSbpAction(
    private val viewModel: CourierSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveSbp()
    }
}
