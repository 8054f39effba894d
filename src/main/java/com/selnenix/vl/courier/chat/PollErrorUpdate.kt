/*
 * Turns a poll failure into an Error state carrying a readable message.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import com.selnenix.vl.CourierErrorUi

internal class PollErrorUpdate(
    private val silent: Boolean,
    private val model: CityChatViewModel,
    private val e: Exception,
) {
    fun update() {
        // Silent polls replace only Loading, so shown content or an earlier error stays.
        if (silent && model._uiState.value !is CityChatUiState.Loading) return
        model._uiState.value = CityChatUiState.Error(CourierErrorUi.message(model.getApplication<Application>(), e))
    }
}
