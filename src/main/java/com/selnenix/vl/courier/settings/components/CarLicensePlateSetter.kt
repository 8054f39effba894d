/*
 * Forwards every string it is invoked with to setCarLicensePlate on the view model, without
 * formatting or checks.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class CarLicensePlateSetter(
    private val viewModel: CourierSettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setCarLicensePlate(value)
    }
}
