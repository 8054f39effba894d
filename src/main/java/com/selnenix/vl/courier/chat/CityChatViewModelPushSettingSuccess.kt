/*
 * Applies the push setting confirmed by the server and clears the updating flag.
 */
package com.selnenix.vl.courier.chat

import com.selnenix.vl.CourierCityChatSettingsDto

internal fun CityChatViewModel.applyPushSettingSuccess(settings: CourierCityChatSettingsDto) {
    // In any other state the result is ignored.
    val state = _uiState.value as? CityChatUiState.Content ?: return
    _uiState.value = state.copy(
        pushEnabled = settings.pushEnabled,
        isPushUpdating = false,
    )
}
