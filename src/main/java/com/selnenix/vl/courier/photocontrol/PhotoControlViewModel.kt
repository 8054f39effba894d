/*
 * Drives a courier photo-check screen. It fetches the current check from CourierMobileApi and
 * turns its required steps into per-step UI state. Each captured photo is rotated and shrunk
 * before upload, and the check is submitted only when canSubmit holds. Network and image work runs
 * on Dispatchers.IO inside viewModelScope, and every result is written back into the single _state
 * flow through update. One-off texts go out through messages, and onPhotoCaptured and submit do
 * nothing until load has produced a check with a checkId.
 */
package com.selnenix.vl.courier.photocontrol

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierPhotoCheckDto
import com.selnenix.vl.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PhotoControlViewModel(
    app: Application,
    val userId: Int
) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(PhotoControlUiState())
    val state: StateFlow<PhotoControlUiState> = _state.asStateFlow()

    /**
     * With no replay, a text emitted while nothing collects is lost. The four-slot buffer only
     * lets tryEmit succeed without suspending when a collector is slow; once it is full, tryEmit
     * returns false and the text is dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    private val app: Application
        get() = getApplication()

    fun load() {
        viewModelScope.launch {
            // The spinner shows only while no check is held yet, so a reload keeps the old content
            // on screen and just clears the error.
            _state.update { it.copy(loading = it.check == null, error = null) }
            val result = withContext(Dispatchers.IO) {
                runCatching { CourierMobileApi.fetchPhotoCheck(userId) }
            }
            result
                .onSuccess { applyCheck(it) }
                .onFailure { error ->
                    _state.update {
                        it.copy(loading = false, error = error.errorMessage(R.string.photo_control_load_error))
                    }
                }
        }
    }

    /**
     * A null check empties steps and clears the stored check.
     */
    private fun applyCheck(check: CourierPhotoCheckDto?) {
        _state.update { current ->
            // Local step state is kept only when the same (known) check is reloaded
            val preserved = current.check?.checkId != null && current.check?.checkId == check?.checkId
            // For example, reloading check 7 keeps the localUri and error that step "front"
            // already had, but if the server returns check 8 every step starts fresh.
            val previousSteps = if (preserved) current.steps.associateBy { it.step } else emptyMap()
            val steps = (check?.requiredSteps.orEmpty()).map { step ->
                val existing = previousSteps[step]
                PhotoControlStepState(
                    step = step,
                    localUri = existing?.localUri,
                    uploading = existing?.uploading ?: false,
                    uploaded = existing?.uploaded == true || check?.uploadedSteps.orEmpty().contains(step),
                    error = existing?.error
                )
            }
            current.copy(
                loading = false,
                error = null,
                check = check,
                steps = steps
            )
        }
    }

    fun onPhotoCaptured(step: String, uri: Uri) {
        val checkId = state.value.check?.checkId ?: return
        // Marked as uploading before the coroutine starts so the UI reacts at once; a step name
        // not in steps leaves the list unchanged, yet the upload still runs.
        updateStep(step) { it.copy(localUri = uri, uploading = true, error = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream becomes an exception carrying the generic upload text, handled
                    // by the same onFailure branch.
                    val rawBytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error(app.getString(R.string.photo_control_upload_error))
                    val bytes = prepareImageBytes(rawBytes)
                    CourierMobileApi.uploadPhotoCheckFile(
                        userId,
                        checkId,
                        step,
                        bytes
                    )
                }
            }
            result
                .onSuccess {
                    updateStep(step) { it.copy(uploading = false, uploaded = true, error = null) }
                }
                .onFailure { error ->
                    updateStep(step) {
                        it.copy(
                            uploading = false,
                            uploaded = false,
                            error = error.errorMessage(R.string.photo_control_upload_error)
                        )
                    }
                }
        }
    }

    fun submit() {
        val checkId = state.value.check?.checkId ?: return
        // canSubmit is read from the snapshot taken here, so steps that finish uploading later are
        // not seen by this call.
        if (!state.value.canSubmit) {
            _messages.tryEmit(app.getString(R.string.photo_control_submit_need_all))
            return
        }
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { CourierMobileApi.submitPhotoCheck(userId, checkId) }
            }
            result
                .onSuccess { submitted ->
                    _state.update { it.copy(submitting = false) }
                    // If the server returns the same checkId, applyCheck keeps the local step
                    // states; a different or missing id rebuilds them.
                    applyCheck(submitted)
                    _messages.tryEmit(app.getString(R.string.photo_control_submitted))
                }
                .onFailure { error ->
                    _state.update { it.copy(submitting = false) }
                    _messages.tryEmit(error.errorMessage(R.string.photo_control_upload_error))
                    // Reloads after a failed submit to pick up the server's current view of the
                    // check.
                    load()
                }
        }
    }

    /**
     * Every item with a matching step name is transformed, so duplicate names would all change
     * together.
     */
    private fun updateStep(step: String, transform: (PhotoControlStepState) -> PhotoControlStepState) {
        _state.update { current ->
            current.copy(steps = current.steps.map { item ->
                if (item.step == step) transform(item) else item
            })
        }
    }

    // Prefers the server's "message" from an HTTP error body, else the given fallback string
    private fun Throwable.errorMessage(fallbackRes: Int): String =
        (this as? CourierMobileApiHttpException)
            ?.responseJson
            ?.optString("message")
            ?.trim()
            .orEmpty()
            .ifBlank { app.getString(fallbackRes) }

    // Applies EXIF rotation, limits the longer side to 1600 px and re-encodes as JPEG
    private fun prepareImageBytes(rawBytes: ByteArray): ByteArray {
        val source = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: error(app.getString(R.string.photo_control_upload_error))
        // An unreadable EXIF block counts as no rotation; mirrored or transposed orientations also
        // fall through to 0.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(rawBytes)) }.getOrNull()
        val rotation = when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val rotated = if (rotation != 0f) {
            val matrix = Matrix().apply { postRotate(rotation) }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } else {
            source
        }
        val maxSide = 1600
        val scaled = if (rotated.width > maxSide || rotated.height > maxSide) {
            // The smaller factor keeps the aspect ratio, e.g. 4000×3000 gives min(0.4, 0.533) =
            // 0.4 and so 1600×1200.
            val ratio = minOf(maxSide.toFloat() / rotated.width, maxSide.toFloat() / rotated.height)
            // coerceAtLeast(1) stops very thin images from collapsing to zero, e.g. 10000×3 scales
            // its 3 px side to 0.48, which becomes 1.
            val height = (rotated.height * ratio).toInt().coerceAtLeast(1)
            val width = (rotated.width * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(rotated, width, height, true)
        } else {
            rotated
        }
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 86, output)
            output.toByteArray()
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so this factory only suits requests for
            // PhotoControlViewModel.
            return PhotoControlViewModel(application, userId) as T
        }
    }
}
