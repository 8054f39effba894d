/*
 * This ViewModel runs a courier verification form. It loads the verification status and the
 * courier profile from CourierMobileApi and merges the request's fields over the profile's fields
 * into a Compose-observed VerificationUiState. Edits, drafts, file uploads, deletions and
 * submissions are sent back to the same API. Each network call runs in a `thread` block, and its
 * result is posted through mainHandler, where the current state is copied and replaced. The
 * isLoading and isBusy flags mark work in flight. Submission validates locally, saves the draft,
 * and only after a successful save calls submit or resubmit. Photos are rotated, scaled and
 * re-encoded as JPEG before they are uploaded.
 */
package com.selnenix.vl.courier.verification

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierVerificationRequestDto
import com.selnenix.vl.R
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

class VerificationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Worker threads post their results through this handler, so the state updates they make
     * happen on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each update replaces the whole immutable state with a copy, so Compose observers see every
     * change as a new value.
     */
    private val uiStateHolder = mutableStateOf(VerificationUiState())
    /**
     * Zero or a negative id means there is no user; onResume skips reloading while it holds, and
     * init shows an error instead of loading.
     */
    private var userId: Int = 0
    /**
     * This is a one-shot flag: the next onResume clears it and returns without reloading, and
     * later resumes reload again.
     */
    private var skipNextResumeReload: Boolean = false
    /**
     * This is the city from the last status fetch; buildFormState falls back to it when the
     * profile's city is blank.
     */
    private var serviceCityName: String = ""

    val uiState: VerificationUiState
        get() = uiStateHolder.value

    private fun setUiState(state: VerificationUiState) {
        uiStateHolder.value = state
    }

    fun init(userId: Int) {
        // The method returns early only when the same id comes in and no load is running; the same
        // id during a load falls through and starts another load.
        if (this.userId == userId && !uiState.isLoading) return
        this.userId = userId
        // A non-positive id shows the auth-required message and ends the spinner without any
        // network call.
        if (userId <= 0) {
            setUiState(
                uiState.copy(
                    isLoading = false,
                    errorMessage = app().getString(R.string.courier_verification_auth_required)
                )
            )
            return
        }
        loadData()
    }

    fun onResume() {
        if (skipNextResumeReload) {
            skipNextResumeReload = false
            return
        }
        // No reload happens without a user or while an operation is busy; that operation rebuilds
        // the form itself when its result is posted.
        if (userId <= 0 || uiState.isBusy) return
        loadData()
    }

    fun markSkipNextResume() {
        skipNextResumeReload = true
    }

    fun loadData() {
        // Any earlier error is cleared so the screen shows only the outcome of this load.
        setUiState(uiState.copy(isLoading = true, errorMessage = null))
        thread {
            val result = runCatching {
                // The status call runs first and then the profile call; if either throws,
                // runCatching turns it into the failure branch below.
                val status = CourierMobileApi.fetchMyVerification(userId)
                val profile = CourierMobileApi.fetchProfile(userId)
                Triple(
                    profile,
                    status.request,
                    status.serviceCityName
                )
            }
            // The posted block copies uiState as it is when it runs, but buildFormState then
            // overwrites the form fields with the server values.
            mainHandler.post {
                result.onSuccess { (profile, request, city) ->
                    serviceCityName = city.sanitize()
                    setUiState(
                        buildFormState(
                            state = uiState.copy(
                                isLoading = false,
                                profile = profile,
                                request = request
                            ),
                            profile = profile,
                            request = request
                        )
                    )
                }.onFailure { error ->
                    setUiState(
                        uiState.copy(
                            isLoading = false,
                            errorMessage = CourierErrorUi.message(app(), error)
                        )
                    )
                }
            }
        }
    }

    fun saveDraft(afterSave: (() -> Unit)? = null) {
        setUiState(uiState.copy(isBusy = true, errorMessage = null))
        // The snapshot is taken after isBusy is set, so the worker sends the fields as they are
        // now; edits made while the request runs are not included.
        val state = uiState
        thread {
            val result = runCatching {
                // Blank text fields are sent as null, and number fields are trimmed and parsed, so
                // input such as "12a" is sent as null rather than failing here.
                CourierMobileApi.saveVerificationDraft(
                    userId = userId,
                    courierType = state.courierType,
                    courierTypeLabel = courierTypeLabel(state.courierType),
                    hasThermalBag = state.hasThermalBag,
                    bicycleModel = state.bicycleModel.takeIf { it.isNotBlank() },
                    carBrand = state.carBrand.takeIf { it.isNotBlank() },
                    carModel = state.carModel.takeIf { it.isNotBlank() },
                    carLicensePlate = state.carPlate.takeIf { it.isNotBlank() },
                    drivingExperienceYears = state.drivingExperienceYears.trim().toIntOrNull(),
                    serviceCityName = state.city.takeIf { it.isNotBlank() },
                    serviceRadiusKm = state.radiusKm.trim().toIntOrNull(),
                    maxWeightKg = state.maxWeightKg.trim().toIntOrNull(),
                    commentForModerator = state.commentForModerator.takeIf { it.isNotBlank() },
                    rulesAccepted = state.rulesAccepted
                )
            }
            mainHandler.post {
                result.onSuccess { request ->
                    setUiState(
                        buildFormState(
                            state = uiState.copy(isBusy = false, request = request),
                            profile = uiState.profile,
                            request = request
                        )
                    )
                    // A callback takes the place of the toast; submitRequest uses it to start
                    // submission only after the draft has saved.
                    if (afterSave != null) {
                        afterSave()
                    } else {
                        Toast.makeText(
                            app(),
                            app().getString(R.string.courier_verification_draft_saved),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.onFailure { error ->
                    setUiState(uiState.copy(isBusy = false, errorMessage = CourierErrorUi.message(app(), error)))
                }
            }
        }
    }

    /**
     * The order is validate, save the draft, then submit; if the save fails, afterSave never runs
     * and nothing is submitted.
     */
    fun submitRequest() {
        val validationError = validateBeforeSubmit()
        if (validationError != null) {
            setUiState(uiState.copy(errorMessage = validationError))
            return
        }
        saveDraft {
            // isBusy is set again because the save's success path has just cleared it.
            setUiState(uiState.copy(isBusy = true, errorMessage = null))
            // The status is read from the state that the save just rebuilt: "needs_fix" uses the
            // resubmit endpoint, and every other value uses submit.
            val status = uiState.status
            thread {
                val result = runCatching {
                    if (status == "needs_fix") CourierMobileApi.resubmitVerification(userId) else CourierMobileApi.submitVerification(userId)
                }
                mainHandler.post {
                    result.onSuccess { response ->
                        setUiState(
                            buildFormState(
                                state = uiState.copy(isBusy = false, request = response.request),
                                profile = uiState.profile,
                                request = response.request
                            )
                        )
                        Toast.makeText(
                            app(),
                            app().getString(R.string.courier_verification_submit_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    }.onFailure { error ->
                        setUiState(
                            uiState.copy(
                                isBusy = false,
                                errorMessage = CourierErrorUi.message(app(), error)
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The type string is the server file type, the in-progress marker and the file-name prefix,
     * giving names like "<type>_<millis>.jpg".
     */
    fun uploadFile(type: String, uri: Uri) {
        setUiState(uiState.copy(isBusy = true, errorMessage = null, activeUploadType = type))
        thread {
            val result = runCatching {
                // A null stream becomes an IllegalStateException with a localized message, which
                // ends in the failure branch as errorMessage.
                val bytes = app().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException(app().getString(R.string.courier_verification_file_read_error))
                // Every upload is re-encoded as JPEG, which is why the name and media type below
                // are fixed to JPEG.
                val normalizedBytes = prepareImageBytes(bytes)
                CourierMobileApi.uploadVerificationFile(
                    userId = userId,
                    fileType = type,
                    fileName = "${type}_${System.currentTimeMillis()}.jpg",
                    mediaType = "image/jpeg",
                    bytes = normalizedBytes
                )
            }
            mainHandler.post {
                // The upload marker is cleared before branching, so it is reset on both success
                // and failure.
                setUiState(uiState.copy(activeUploadType = null))
                result.onSuccess { request ->
                    setUiState(
                        buildFormState(
                            state = uiState.copy(isBusy = false, request = request),
                            profile = uiState.profile,
                            request = request
                        )
                    )
                }.onFailure { error ->
                    setUiState(
                        uiState.copy(
                            isBusy = false,
                            errorMessage = CourierErrorUi.message(app(), error)
                        )
                    )
                }
            }
        }
    }

    fun removeFile(type: String) {
        setUiState(uiState.copy(isBusy = true, errorMessage = null))
        thread {
            // The delete call returns the updated request, which replaces the form the same way an
            // upload does.
            val result = runCatching { CourierMobileApi.deleteVerificationFile(userId, type) }
            mainHandler.post {
                result.onSuccess { request ->
                    setUiState(
                        buildFormState(
                            state = uiState.copy(isBusy = false, request = request),
                            profile = uiState.profile,
                            request = request
                        )
                    )
                    Toast.makeText(
                        app(),
                        app().getString(R.string.courier_verification_file_removed),
                        Toast.LENGTH_SHORT
                    ).show()
                }.onFailure { error ->
                    setUiState(uiState.copy(isBusy = false, errorMessage = CourierErrorUi.message(app(), error)))
                }
            }
        }
    }

    fun setCourierType(type: String) {
        setUiState(uiState.copy(courierType = type))
    }

    fun setHasThermalBag(value: Boolean) {
        setUiState(uiState.copy(hasThermalBag = value))
    }

    fun setRadiusKm(value: String) {
        setUiState(uiState.copy(radiusKm = value))
    }

    fun setMaxWeightKg(value: String) {
        setUiState(uiState.copy(maxWeightKg = value))
    }

    fun setBicycleModel(value: String) {
        setUiState(uiState.copy(bicycleModel = value))
    }

    fun setCarBrand(value: String) {
        setUiState(uiState.copy(carBrand = value))
    }

    fun setCarModel(value: String) {
        setUiState(uiState.copy(carModel = value))
    }

    /**
     * The plate is upper-cased as it is typed, so "ab123" is stored and later sent as "AB123".
     */
    fun setCarPlate(value: String) {
        setUiState(uiState.copy(carPlate = value.uppercase()))
    }

    fun setDrivingExperience(value: String) {
        setUiState(uiState.copy(drivingExperienceYears = value))
    }

    fun setComment(value: String) {
        setUiState(uiState.copy(commentForModerator = value))
    }

    fun setRulesAccepted(value: Boolean) {
        setUiState(uiState.copy(rulesAccepted = value))
    }

    fun clearError() {
        setUiState(uiState.copy(errorMessage = null))
    }

    // Fills the form fields from the request, falling back to the profile for each missing value.
    private fun buildFormState(
        state: VerificationUiState,
        profile: CourierProfileDto?,
        request: CourierVerificationRequestDto?
    ): VerificationUiState {
        // Request values win over profile values; the type is trimmed and lower-cased, so " Car "
        // becomes "car".
        val normalizedType = (request?.courierType ?: profile?.courierType)?.trim()?.lowercase()
        val hasThermal = request?.hasThermalBag ?: profile?.hasThermalBag ?: false
        // The profile's city is preferred; the status city is used only when the profile's city
        // cleans up to blank.
        val city = (profile?.user?.serviceCityName.sanitize()).ifBlank { serviceCityName }
        // Any type other than car or bicycle, including null, becomes "foot". rulesAccepted comes
        // only from the request's rulesAcceptedAt, so each rebuild replaces the local checkbox
        // with the server's value.
        return state.copy(
            courierType = when (normalizedType) {
                "car" -> "car"
                "bicycle" -> "bicycle"
                else -> "foot"
            },
            hasThermalBag = hasThermal,
            city = city,
            radiusKm = (request?.serviceRadiusKm ?: profile?.serviceRadiusKm)?.toString().orEmpty(),
            maxWeightKg = (request?.maxWeightKg ?: profile?.maxWeightKg)?.toString().orEmpty(),
            bicycleModel = (request?.bicycleModel ?: profile?.bicycleModel).sanitize(),
            carBrand = (request?.carBrand ?: profile?.carBrand).sanitize(),
            carModel = (request?.carModel ?: profile?.carModel).sanitize(),
            carPlate = (request?.carLicensePlate ?: profile?.carLicensePlate).sanitize(),
            drivingExperienceYears = (request?.drivingExperienceYears ?: profile?.drivingExperienceYears)?.toString().orEmpty(),
            commentForModerator = (request?.commentForModerator ?: profile?.commentForModerator).sanitize(),
            rulesAccepted = (request?.rulesAcceptedAt ?: "").isNotBlank()
        )
    }

    /**
     * The checks run in a fixed order, and the first failing check's localized message is
     * returned; null means everything passed.
     */
    private fun validateBeforeSubmit(): String? {
        val state = uiState
        if (state.city.isBlank()) {
            return app().getString(R.string.courier_verification_city_required)
        }
        if (state.radiusKm.trim().toIntOrNull() == null) {
            return app().getString(R.string.courier_validation_radius)
        }
        if (state.maxWeightKg.trim().toIntOrNull() == null) {
            return app().getString(R.string.courier_validation_weight)
        }
        // Foot couriers have no vehicle fields to check, so only the bicycle and car branches add
        // requirements.
        when (state.courierType) {
            "bicycle" -> {
                if (state.bicycleModel.trim().isBlank()) {
                    return app().getString(R.string.courier_verification_bicycle_model_required)
                }
            }

            "car" -> {
                if (state.carBrand.trim().isBlank()) {
                    return app().getString(R.string.courier_verification_car_brand_required)
                }
                if (state.carModel.trim().isBlank()) {
                    return app().getString(R.string.courier_verification_car_model_required)
                }
                if (state.carPlate.trim().isBlank()) {
                    return app().getString(R.string.courier_verification_car_plate_required)
                }
                if (state.drivingExperienceYears.trim().toIntOrNull() == null) {
                    return app().getString(R.string.courier_verification_driving_experience_required)
                }
            }
        }
        if (!state.rulesAccepted) {
            return app().getString(R.string.courier_verification_submit_rules_required)
        }
        // Only files recorded on the server-side request count. The required set is the shared
        // base list plus the transport photo type when that type is not null.
        val uploaded = state.request?.files?.map { it.fileType }?.toSet().orEmpty()
        val requiredTypes = buildSet {
            addAll(VerificationUiState.requiredFileTypes)
            state.transportPhotoFileType?.let(::add)
        }
        if (!uploaded.containsAll(requiredTypes)) {
            return app().getString(R.string.courier_verification_submit_files_required)
        }
        return null
    }

    // Applies the EXIF rotation, scales down to at most 1600 px per side and re-encodes as JPEG.
    private fun prepareImageBytes(rawBytes: ByteArray): ByteArray {
        val decoded = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: throw IllegalStateException(app().getString(R.string.courier_verification_file_read_error))
        // If EXIF cannot be read, the image is treated as normally oriented; flipped or transposed
        // orientations also map to no rotation below.
        val exif = runCatching { ExifInterface(rawBytes.inputStream()) }.getOrNull()
        val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            ?: ExifInterface.ORIENTATION_NORMAL
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val rotated = if (rotation != 0f) {
            val matrix = Matrix().apply { postRotate(rotation) }
            // The filter flag smooths the rotated pixels; the width and height swap for 90 and 270
            // degrees.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } else {
            decoded
        }
        val scaled = if (rotated.width > 1600 || rotated.height > 1600) {
            val limit = 1600f
            // The smaller ratio keeps the aspect ratio. For example, 4000x3000 gives min(0.4,
            // 0.533) = 0.4, which becomes 1600x1200.
            val ratio = minOf(limit / rotated.width, limit / rotated.height)
            // coerceAtLeast(1) keeps an extremely thin image from scaling to a zero-pixel side.
            val targetWidth = (rotated.width * ratio).toInt().coerceAtLeast(1)
            val targetHeight = (rotated.height * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(rotated, targetWidth, targetHeight, true)
        } else {
            rotated
        }
        // The image is compressed as JPEG at quality 86 into an in-memory buffer whose bytes
        // become the upload body.
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 86, output)
            output.toByteArray()
        }
    }

    /**
     * The localized label is sent with the draft; unknown types get the foot label, matching the
     * fallback in buildFormState.
     */
    private fun courierTypeLabel(type: String): String {
        return when (type.lowercase()) {
            "bicycle" -> app().getString(R.string.courier_type_bicycle)
            "car" -> app().getString(R.string.courier_type_car)
            else -> app().getString(R.string.courier_type_foot)
        }
    }

    /**
     * Both null and the literal text "null" in any letter case become an empty string; other
     * values are only trimmed.
     */
    private fun String?.sanitize(): String {
        val value = this?.trim().orEmpty()
        return if (value.equals("null", ignoreCase = true)) "" else value
    }

    /**
     * The application context supplies strings, toasts and the content resolver without holding
     * onto any screen.
     */
    private fun app(): Application = getApplication()
}
