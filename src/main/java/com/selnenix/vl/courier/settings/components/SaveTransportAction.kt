/*
 * Turns the view model's saveTransport call into a no-argument function value that can be passed
 * as a callback.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class SaveTransportAction(
    private val viewModel: CourierSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveTransport()
    }
}
