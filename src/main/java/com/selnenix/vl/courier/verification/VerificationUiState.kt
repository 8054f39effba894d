/*
 * Holds the courier verification screen's state: loading flags, the loaded profile and request,
 * and form fields kept as raw strings. Derived members read the request's status and uploaded
 * files. The courier type decides which vehicle fields and which transport photo are needed.
 * Submission needs every checklist entry done and all required file types uploaded.
 */
package com.selnenix.vl.courier.verification

import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierVerificationFileDto
import com.selnenix.vl.CourierVerificationRequestDto

data class VerificationUiState(
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val profile: CourierProfileDto? = null,
    val request: CourierVerificationRequestDto? = null,
    
    val courierType: String = "foot",
    val hasThermalBag: Boolean = false,
    val city: String = "",
    val radiusKm: String = "",
    val maxWeightKg: String = "",
    val bicycleModel: String = "",
    val carBrand: String = "",
    val carModel: String = "",
    val carPlate: String = "",
    val drivingExperienceYears: String = "",
    val commentForModerator: String = "",
    val rulesAccepted: Boolean = false,
    
    val activeUploadType: String? = null
) {
    /**
     * Trimmed and lowercased, so " Needs_Fix " becomes "needs_fix"; with no request it is an empty
     * string.
     */
    val status: String get() = request?.status?.trim()?.lowercase() ?: ""
    /**
     * With a blank status, draft or needs_fix the form can be edited; any other status locks it.
     */
    val canEdit: Boolean get() = status.isBlank() || status == "draft" || status == "needs_fix"

    fun hasFile(fileType: String): Boolean = request?.files?.any { it.fileType == fileType } == true

    /**
     * Uses the first file of the given type and prefers viewUrl over fileUrl; a blank value or the
     * literal text "null" gives null.
     */
    fun fileUrl(fileType: String): String? {
        val raw = request?.files
            ?.firstOrNull { it.fileType == fileType }
            ?.let { (it.viewUrl ?: it.fileUrl)?.trim() }
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: return null
        // Relative paths are resolved against the server host
        return when {
            // Absolute http or https links pass through unchanged; any other value is appended to
            // the fixed https host, so "/f/1.jpg" follows the host name.
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> "https://server.example$raw"
        }
    }

    /**
     * Only car and bicycle couriers need a transport photo; every other type gives null.
     */
    val transportPhotoFileType: String?
        get() = when (courierType) {
            "car" -> FILE_TYPE_CAR_PHOTO
            "bicycle" -> FILE_TYPE_BICYCLE_PHOTO
            else -> null
        }

    fun checklistItems(): List<ChecklistItem> {
        val city = city.isNotBlank()
        // Each numeric field counts only if it parses as an integer after trimming, so "5.5" or ""
        // fails.
        val capacity = radiusKm.trim().toIntOrNull() != null && maxWeightKg.trim().toIntOrNull() != null
        val type = true
        // A car needs a brand, model and plate plus an integer experience; types other than
        // bicycle and car need no vehicle details.
        val vehicle = when (courierType) {
            "bicycle" -> bicycleModel.trim().isNotBlank()
            "car" -> carBrand.trim().isNotBlank() &&
                carModel.trim().isNotBlank() &&
                carPlate.trim().isNotBlank() &&
                drivingExperienceYears.trim().toIntOrNull() != null
            else -> true
        }
        return buildList {
            add(ChecklistItem("type", type))
            add(ChecklistItem("city", city))
            add(ChecklistItem("vehicle", vehicle))
            add(ChecklistItem("capacity", capacity))
            add(ChecklistItem("passport", hasFile(FILE_TYPE_PASSPORT)))
            add(ChecklistItem("selfie", hasFile(FILE_TYPE_SELFIE_WITH_PASSPORT)))
            add(ChecklistItem("pass", hasFile(FILE_TYPE_ZATO_PASS)))
            // This entry is added only for car or bicycle, so the list has eight or nine entries.
            transportPhotoFileType?.let { requiredType ->
                add(ChecklistItem("transport_photo", hasFile(requiredType)))
            }
            add(ChecklistItem("rules", rulesAccepted))
        }
    }

    fun isFormReadyForSubmit(): Boolean {
        if (!checklistItems().all { it.done }) return false
        // The uploaded file types must also include the three base types, plus the matching photo
        // for a car or bicycle.
        val uploaded = request?.files?.map { it.fileType }?.toSet().orEmpty()
        val required = buildSet {
            addAll(requiredFileTypes)
            transportPhotoFileType?.let { add(it) }
        }
        return uploaded.containsAll(required)
    }

    companion object {
        const val FILE_TYPE_PASSPORT = "passport"
        const val FILE_TYPE_SELFIE_WITH_PASSPORT = "selfie_with_passport"
        const val FILE_TYPE_ZATO_PASS = "zato_pass"
        const val FILE_TYPE_CAR_PHOTO = "car_photo"
        const val FILE_TYPE_BICYCLE_PHOTO = "bicycle_photo"

        val requiredFileTypes: Set<String> = setOf(
            FILE_TYPE_PASSPORT,
            FILE_TYPE_SELFIE_WITH_PASSPORT,
            FILE_TYPE_ZATO_PASS
        )
    }
}
