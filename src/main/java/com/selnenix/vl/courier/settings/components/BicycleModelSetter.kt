/*
 * Forwards every string it is invoked with to setBicycleModel on the view model, unchanged.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class BicycleModelSetter(
    private val viewModel: CourierSettingsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setBicycleModel(value)
    }
}
