/*
 * Forwards every string it is invoked with to setSbpBankName on the view model, unchanged.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class SbpBankNameSetter(
    private val viewModel: CourierSettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setSbpBankName(value)
    }
}
