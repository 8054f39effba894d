/*
 * Forwards every string it is invoked with to setSbpPhone on the view model, unchanged.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class SbpPhoneSetter(
    private val viewModel: CourierSettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setSbpPhone(value)
    }
}
