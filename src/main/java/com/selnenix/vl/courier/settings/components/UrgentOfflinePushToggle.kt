/*
 * Forwards every boolean it is invoked with to setUrgentOfflinePushEnabled on the view model,
 * unchanged.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class UrgentOfflinePushToggle(
    private val viewModel: CourierSettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setUrgentOfflinePushEnabled(enabled)
    }
}
