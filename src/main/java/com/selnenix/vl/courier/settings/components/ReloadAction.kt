/*
 * Turns the view model's reload call into a no-argument function value that can be passed as a
 * callback.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class ReloadAction(
    private val viewModel: CourierSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
