/*
 * Reverts a failed push toggle and shows the error as a banner, but only when the screen is
 * showing content.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import com.selnenix.vl.CourierErrorUi

internal fun CityChatViewModel.applyPushSettingFailure(enabled: Boolean, error: Throwable) {
    val state = _uiState.value as? CityChatUiState.Content ?: return
    // Restores the switch: if enabling fails, pushEnabled goes back to false.
    _uiState.value = state.copy(
        pushEnabled = !enabled,
        isPushUpdating = false,
        errorBanner = CourierErrorUi.message(getApplication<Application>(), error)
    )
}
