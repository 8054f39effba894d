/*
 * Ends a failed photo upload: when the state is Content, the uploading flag is cleared and the
 * error is shown as a banner; otherwise nothing changes.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import com.selnenix.vl.CourierErrorUi

internal class SendPhotoError(
    private val model: CityChatViewModel,
    private val error: Throwable,
) {
    fun showError() {
        val cur = model._uiState.value as? CityChatUiState.Content ?: return
        model._uiState.value = cur.copy(
            isPhotoUploading = false,
            errorBanner = CourierErrorUi.message(model.getApplication<Application>(), error),
        )
    }
}
