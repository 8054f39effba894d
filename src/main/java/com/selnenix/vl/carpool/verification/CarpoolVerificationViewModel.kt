/*
 * Drives a carpool driver-verification form: it loads the signed-in profile and the user's
 * verification request, holds the editable fields in one Compose state object, and sends drafts,
 * submissions, file uploads and file removals to CarpoolApi. Each network call runs on a new
 * background thread inside runCatching, and its result is posted to the main looper, where uiState
 * is replaced. loadData has to succeed first, because it sets userId and sessionCookie and most
 * actions return early while userId is zero. Each successful server response goes through
 * buildFormState, so the form fields are rewritten from what the server returned.
 */
package com.selnenix.vl.carpool.verification

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.auth.UserProfile
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolVerificationMeDto
import com.selnenix.vl.carpool.CarpoolVerificationRequestDto
import com.selnenix.vl.resolveWebSessionCookie
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.concurrent.thread

class CarpoolVerificationViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Background threads post their results here, so uiState, userId and sessionCookie are updated
     * from those results on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always replaced whole through copy; the private setter keeps writes inside this view model.
     */
    var uiState by mutableStateOf(CarpoolVerificationUiState())
        private set

    /**
     * Zero means no profile is loaded yet; only a successful loadData sets it, and the guards in
     * onResume, saveDraft, uploadFile and removeFile check it.
     */
    private var userId: Long = 0L
    /**
     * Copied into a local before each thread starts, so a call uses the cookie held at the moment
     * it was made.
     */
    private var sessionCookie: String? = null
    /**
     * Set by markSkipNextResume and consumed by the next onResume, which then skips exactly one
     * reload.
     */
    private var skipNextResumeReload = false

    fun init() {
        // Returns only when a user is already loaded and no load is running; on the first call
        // userId is 0, so data is loaded.
        if (userId > 0L && !uiState.isLoading) return
        loadData()
    }

    fun onResume() {
        // The flag clears itself, so only the next resume is skipped, not later ones.
        if (skipNextResumeReload) {
            skipNextResumeReload = false
            return
        }
        // A resume reload runs buildFormState from the server copy and replaces the fields, so it
        // is skipped before the first load and while another action has isBusy set.
        if (userId <= 0L || uiState.isBusy) return
        loadData()
    }

    fun markSkipNextResume() {
        skipNextResumeReload = true
    }

    fun loadData() {
        // Clearing errorMessage here stops an old error from showing during the new load.
        uiState = uiState.copy(isLoading = true, errorMessage = null)
        thread {
            runCatching {
                val authRepository = AuthRepositoryImpl(app())
                // Any state other than Authorized, or an Authorized state without a profile, fails
                // with the auth-required message, which onFailure turns into errorMessage.
                val authState = authRepository.refreshProfileWithRetry()
                val profile = (authState as? AuthState.Authorized)?.profile
                    ?: error(app().getString(R.string.carpool_verification_auth_required))
                // A null profile id becomes 0 and is then rejected the same way as a missing
                // profile.
                val loadedUserId = profile.id ?: 0L
                if (loadedUserId <= 0L) error(app().getString(R.string.carpool_verification_auth_required))
                val cookie = resolveWebSessionCookie(authRepository)
                    ?: error(app().getString(R.string.carpool_verification_auth_required))
                // Packs the id, the cookie and the (profile, verification) pair into one value, so
                // the main-thread block can apply them together.
                Triple(loadedUserId, cookie, profile to CarpoolApi.fetchMyVerification(cookie, loadedUserId))
            }.also { result ->
                mainHandler.post {
                    // userId and sessionCookie change only on success; after a failure they keep
                    // their previous values.
                    result.onSuccess { (loadedUserId, cookie, pair) ->
                        userId = loadedUserId
                        sessionCookie = cookie
                        uiState = buildFormState(
                            base = uiState.copy(
                                isLoading = false,
                                userProfile = pair.first,
                                request = pair.second.request,
                            ),
                            request = pair.second.request,
                        )
                    }.onFailure { error ->
                        uiState = uiState.copy(
                            isLoading = false,
                            errorMessage = error.message ?: app().getString(R.string.profile_network_error),
                        )
                    }
                }
            }
        }
    }

    /**
     * When afterSave is given, it runs on the main thread after a successful save instead of the
     * toast; submitRequest uses this to chain submission. It never runs on failure.
     */
    fun saveDraft(afterSave: (() -> Unit)? = null) {
        if (userId <= 0L) return
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        // The snapshot is taken after isBusy is set, so edits made while the thread runs are not
        // sent in this save.
        val currentState = uiState
        val cookie = sessionCookie
        thread {
            runCatching {
                // Blank text fields are sent as null. Experience is trimmed and parsed, so " 7 "
                // is sent as 7, and "" or "five" is sent as null.
                CarpoolApi.saveVerificationDraft(
                    sessionCookie = cookie,
                    userId = userId,
                    carBrand = currentState.carBrand.takeIf { it.isNotBlank() },
                    carModel = currentState.carModel.takeIf { it.isNotBlank() },
                    licensePlate = currentState.licensePlate.takeIf { it.isNotBlank() },
                    drivingExperienceYears = currentState.drivingExperienceYears.trim().toIntOrNull(),
                    rulesAccepted = currentState.rulesAccepted,
                )
            }.also { result ->
                mainHandler.post {
                    // The saved request from the server overwrites the fields; for example, a
                    // brand sent as null comes back empty and shows as "".
                    result.onSuccess { request ->
                        uiState = buildFormState(
                            base = uiState.copy(request = request, isBusy = false),
                            request = request,
                        )
                        if (afterSave != null) {
                            afterSave()
                        } else {
                            Toast.makeText(
                                app(),
                                app().getString(R.string.carpool_verification_draft_saved),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }.onFailure { error ->
                        uiState = uiState.copy(
                            isBusy = false,
                            errorMessage = error.message ?: app().getString(R.string.profile_network_error),
                        )
                    }
                }
            }
        }
    }

    fun submitRequest() {
        // Checks run on local state before any network call, and only the first failing rule's
        // message is shown.
        validateBeforeSubmit()?.let { validationError ->
            uiState = uiState.copy(errorMessage = validationError)
            return
        }
        // The draft is saved first so the server submits the latest form values.
        saveDraft {
            // A successful saveDraft has already cleared isBusy, so it is set again for the submit
            // call.
            uiState = uiState.copy(isBusy = true, errorMessage = null)
            // Read after the draft save has replaced uiState, so status comes from the state that
            // save produced.
            val currentState = uiState
            val cookie = sessionCookie
            thread {
                runCatching {
                    // The status "needs_fix" takes the resubmit call; any other status takes the
                    // first-time submit call.
                    if (currentState.status == "needs_fix") {
                        CarpoolApi.resubmitVerification(cookie, userId)
                    } else {
                        CarpoolApi.submitVerification(cookie, userId)
                    }
                }.also { result ->
                    mainHandler.post {
                        // This response is read through its request property, whereas the draft,
                        // upload and delete calls hand back the request directly.
                        result.onSuccess { request ->
                            uiState = buildFormState(
                                base = uiState.copy(request = request.request, isBusy = false),
                                request = request.request,
                            )
                            Toast.makeText(
                                app(),
                                app().getString(R.string.carpool_verification_submitted),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }.onFailure { error ->
                            uiState = uiState.copy(
                                isBusy = false,
                                errorMessage = error.message ?: app().getString(R.string.profile_network_error),
                            )
                        }
                    }
                }
            }
        }
    }

    fun uploadFile(type: String, uri: Uri) {
        if (userId <= 0L) return
        // activeUploadType records which file type is uploading until the result is posted.
        uiState = uiState.copy(isBusy = true, errorMessage = null, activeUploadType = type)
        val cookie = sessionCookie
        thread {
            runCatching {
                // A null stream from the resolver becomes the file-read error; readBytes loads the
                // whole file into memory before prepareImageBytes.
                val rawBytes = app().contentResolver.openInputStream(uri)?.use { input ->
                    input.readBytes()
                } ?: error(app().getString(R.string.carpool_verification_file_read_error))
                val bytes = prepareImageBytes(rawBytes)
                // The name and MIME type are always JPEG because prepareImageBytes re-encodes
                // every image as JPEG, whatever the source format.
                CarpoolApi.uploadVerificationFile(
                    sessionCookie = cookie,
                    userId = userId,
                    fileType = type,
                    fileName = "${type}_${System.currentTimeMillis()}.jpg",
                    mimeType = "image/jpeg",
                    bytes = bytes,
                )
            }.also { result ->
                mainHandler.post {
                    // Cleared before both branches, so the upload marker is reset after success
                    // and after failure alike.
                    uiState = uiState.copy(activeUploadType = null)
                    result.onSuccess { request ->
                        uiState = buildFormState(
                            base = uiState.copy(request = request, isBusy = false),
                            request = request,
                        )
                    }.onFailure { error ->
                        uiState = uiState.copy(
                            isBusy = false,
                            errorMessage = error.message ?: app().getString(R.string.profile_network_error),
                        )
                    }
                }
            }
        }
    }

    fun removeFile(type: String) {
        if (userId <= 0L) return
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        val cookie = sessionCookie
        thread {
            runCatching {
                CarpoolApi.deleteVerificationFile(cookie, userId, type)
            }.also { result ->
                mainHandler.post {
                    result.onSuccess { request ->
                        uiState = buildFormState(
                            base = uiState.copy(request = request, isBusy = false),
                            request = request,
                        )
                        Toast.makeText(
                            app(),
                            app().getString(R.string.carpool_verification_file_removed),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }.onFailure { error ->
                        uiState = uiState.copy(
                            isBusy = false,
                            errorMessage = error.message ?: app().getString(R.string.profile_network_error),
                        )
                    }
                }
            }
        }
    }

    fun setCarBrand(v: String) {
        uiState = uiState.copy(carBrand = v)
    }

    fun setCarModel(v: String) {
        uiState = uiState.copy(carModel = v)
    }

    fun setLicensePlate(v: String) {
        // Uppercasing with the root locale gives the same result on every device locale, for
        // example for the letter i.
        uiState = uiState.copy(licensePlate = v.uppercase(Locale.ROOT))
    }

    fun setDrivingExperience(v: String) {
        uiState = uiState.copy(drivingExperienceYears = v)
    }

    fun setRulesAccepted(v: Boolean) {
        uiState = uiState.copy(rulesAccepted = v)
    }

    fun clearError() {
        uiState = uiState.copy(errorMessage = null)
    }

    /**
     * A null request gives empty fields and rulesAccepted false. Experience 3 becomes "3", and any
     * non-blank rulesAcceptedAt counts as accepted.
     */
    private fun buildFormState(
        base: CarpoolVerificationUiState,
        request: CarpoolVerificationRequestDto?,
    ): CarpoolVerificationUiState {
        return base.copy(
            carBrand = request?.carBrand.orEmpty().sanitize(),
            carModel = request?.carModel.orEmpty().sanitize(),
            licensePlate = request?.licensePlate.orEmpty().sanitize(),
            drivingExperienceYears = request?.drivingExperienceYears?.toString().orEmpty(),
            rulesAccepted = request?.rulesAcceptedAt.isNullOrBlank().not(),
        )
    }

    private fun validateBeforeSubmit(): String? {
        val state = uiState
        // Checks run in form order: brand, model, plate, experience, rules, then files.
        if (state.carBrand.trim().isBlank()) return app().getString(R.string.carpool_verification_car_brand_required)
        if (state.carModel.trim().isBlank()) return app().getString(R.string.carpool_verification_car_model_required)
        if (state.licensePlate.trim().isBlank()) return app().getString(R.string.carpool_verification_plate_required)
        // Only a value that does not parse fails; "abc" and "" fail, while "0" and "-2" pass.
        if (state.drivingExperienceYears.trim().toIntOrNull() == null) {
            return app().getString(R.string.carpool_verification_experience_required)
        }
        if (!state.rulesAccepted) return app().getString(R.string.carpool_verification_submit_rules_required)
        // A missing request or an empty file list gives an empty set, so this check fails whenever
        // requiredFileTypes is not empty. Duplicate uploads of one type count once.
        val uploadedTypes = state.request?.files?.map { it.fileType }?.toSet().orEmpty()
        if (!uploadedTypes.containsAll(CarpoolVerificationUiState.requiredFileTypes)) {
            return app().getString(R.string.carpool_verification_submit_files_required)
        }
        return null
    }

    // Applies the EXIF rotation, limits both sides to 1600 px and re-encodes as JPEG.
    private fun prepareImageBytes(rawBytes: ByteArray): ByteArray {
        // Bytes that cannot be decoded as an image fail with the prepare-error message.
        val rawBitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: error(app().getString(R.string.carpool_verification_file_prepare_error))
        // Any EXIF read failure is ignored and treated as normal orientation.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(rawBytes)) }.getOrNull()
        val orientation = exif?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        ) ?: ExifInterface.ORIENTATION_NORMAL
        // Only the three pure rotations are mapped; every other orientation value gets 0, so the
        // bitmap is not rotated.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val rotatedBitmap = if (rotation == 0f) {
            rawBitmap
        } else {
            val matrix = Matrix().apply { postRotate(rotation) }
            // With a 90 or 270 rotation, width and height swap; a 4000x3000 photo becomes
            // 3000x4000.
            Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true)
        }
        val maxSide = 1600
        val scaledBitmap = if (rotatedBitmap.width <= maxSide && rotatedBitmap.height <= maxSide) {
            rotatedBitmap
        } else {
            // The smaller ratio bounds the longer side. For 3000x4000 the ratios are 0.533 and
            // 0.4, so 0.4 gives 1200x1600.
            val ratio = minOf(
                maxSide.toFloat() / rotatedBitmap.width.toFloat(),
                maxSide.toFloat() / rotatedBitmap.height.toFloat(),
            )
            Bitmap.createScaledBitmap(
                rotatedBitmap,
                (rotatedBitmap.width * ratio).toInt().coerceAtLeast(1),
                (rotatedBitmap.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        }
        return ByteArrayOutputStream().use { output ->
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)
            output.toByteArray()
        }
    }

    private fun String.sanitize(): String {
        val normalized = trim()
        // Server text such as " NULL " is treated as empty, so it never shows in a field; any
        // other value is only trimmed.
        if (normalized.equals("null", ignoreCase = true)) return ""
        return normalized
    }

    /**
     * Gives access to the application's getString and contentResolver.
     */
    private fun app(): Application = getApplication()
}
