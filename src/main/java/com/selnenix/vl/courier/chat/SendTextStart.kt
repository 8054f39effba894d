/*
 * Launches a silent background poll and clears the sending flag.
 */
package com.selnenix.vl.courier.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendTextStart(
    private val model: CityChatViewModel,
) {
    fun start() {
        model.viewModelScope.launch(Dispatchers.IO) {
            model.poll(silent = true)
        }
        // The poll is launched before this check, so it runs even when the state is not Content.
        val current = model._uiState.value as? CityChatUiState.Content ?: return
        model._uiState.value = current.copy(isSending = false)
    }
}
