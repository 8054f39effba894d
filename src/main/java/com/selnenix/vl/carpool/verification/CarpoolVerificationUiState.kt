/*
 * Holds the immutable screen state for a carpool driver verification request and derives from it
 * the normalized status, editability, per-type file links, a nine-entry checklist and submit
 * readiness. Each derived value is recomputed from the current fields on every call, so a change
 * means copying the state.
 */
package com.selnenix.vl.carpool.verification

import com.selnenix.vl.auth.UserProfile
import com.selnenix.vl.carpool.CarpoolVerificationFileDto
import com.selnenix.vl.carpool.CarpoolVerificationRequestDto

data class CarpoolVerificationUiState(
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val userProfile: UserProfile? = null,
    val request: CarpoolVerificationRequestDto? = null,
    val carBrand: String = "",
    val carModel: String = "",
    val licensePlate: String = "",
    val drivingExperienceYears: String = "",
    val rulesAccepted: Boolean = false,
    val activeUploadType: String? = null
) {
    /**
     * Normalizes the status so that, for example, " Draft " compares as "draft"; a missing request
     * or status yields "".
     */
    val status: String
        get() = request?.status.orEmpty().trim().lowercase()

    /**
     * Editing is allowed before any status exists or while the request is a draft or sent back for
     * fixes.
     */
    val canEdit: Boolean
        get() = status.isBlank() || status == "draft" || status == "needs_fix"

    fun hasFile(fileType: String): Boolean {
        return request?.files.orEmpty().any { it.fileType == fileType }
    }

    /**
     * Takes the first file of that type and prefers its view link over its raw file link.
     */
    fun fileUrl(fileType: String): String? {
        val raw = request?.files.orEmpty()
            .firstOrNull { it.fileType == fileType }
            ?.let { it.viewUrl ?: it.fileUrl }
            ?.trim()
            .orEmpty()
        // A blank value or the literal text "null" counts as no file.
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return null
        // Relative paths are resolved against the backend host
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://app.example$raw"
    }

    /**
     * Profile entries read the user profile, vehicle entries read the form fields, and the last
     * three check uploaded file types.
     */
    fun checklistItems(): List<CarpoolChecklistItem> {
        val hasName = !userProfile?.fullName.isNullOrBlank()
        val hasPhone = !userProfile?.phone.isNullOrBlank()
        val hasAvatar = !userProfile?.avatarUrl.isNullOrBlank()
        val hasVehicle = carBrand.trim().isNotBlank() && carModel.trim().isNotBlank()
        val hasPlate = licensePlate.trim().isNotBlank()
        // Experience counts only if it parses as a whole number, so "5" passes while "5.5" or ""
        // fails.
        val hasExperience = drivingExperienceYears.trim().toIntOrNull() != null
        return listOf(
            CarpoolChecklistItem(key = "profile_name", done = hasName),
            CarpoolChecklistItem(key = "profile_phone", done = hasPhone),
            CarpoolChecklistItem(key = "profile_avatar", done = hasAvatar),
            CarpoolChecklistItem(key = "vehicle", done = hasVehicle),
            CarpoolChecklistItem(key = "plate", done = hasPlate),
            CarpoolChecklistItem(key = "experience", done = hasExperience),
            CarpoolChecklistItem(key = "license", done = hasFile(FILE_TYPE_DRIVER_LICENSE)),
            CarpoolChecklistItem(key = "selfie", done = hasFile(FILE_TYPE_SELFIE_WITH_LICENSE)),
            CarpoolChecklistItem(key = "pass", done = hasFile(FILE_TYPE_ZATO_PASS))
        )
    }

    /**
     * Submission also needs the rules accepted, every checklist entry done and all required file
     * types uploaded.
     */
    fun isFormReadyForSubmit(): Boolean {
        if (!rulesAccepted) return false
        if (checklistItems().any { !it.done }) return false
        // With no request or no file list, nothing counts as uploaded.
        val uploadedTypes = request?.files?.map { it.fileType }?.toSet() ?: emptySet()
        return uploadedTypes.containsAll(requiredFileTypes)
    }

    companion object {
        const val FILE_TYPE_DRIVER_LICENSE = "driver_license"
        const val FILE_TYPE_SELFIE_WITH_LICENSE = "selfie_with_license"
        const val FILE_TYPE_ZATO_PASS = "zato_pass"

        /**
         * The three file types that must all be uploaded before submission.
         */
        val requiredFileTypes = setOf(
            FILE_TYPE_DRIVER_LICENSE,
            FILE_TYPE_SELFIE_WITH_LICENSE,
            FILE_TYPE_ZATO_PASS
        )
    }
}
