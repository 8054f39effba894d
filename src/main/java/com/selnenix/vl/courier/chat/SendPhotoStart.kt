/*
 * Clears the photo-uploading flag in the Content state, then starts a silent poll on the IO
 * dispatcher.
 */
package com.selnenix.vl.courier.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendPhotoStart(
    private val model: CityChatViewModel,
) {
    fun start() {
        // When the state is not Content, no flag is changed and no poll is launched.
        val current = model._uiState.value as? CityChatUiState.Content ?: return
        model._uiState.value = current.copy(isPhotoUploading = false)
        model.viewModelScope.launch(Dispatchers.IO) {
            model.poll(silent = true)
        }
    }
}
