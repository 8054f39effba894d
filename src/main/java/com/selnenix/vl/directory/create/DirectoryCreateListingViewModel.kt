/*
 * Drives a screen that either creates a directory listing or edits an existing one. The form lives
 * in a StateFlow and one-off outcomes go out through a SharedFlow of events. Construction starts
 * loading the user's organizations and, in edit mode, the listing detail, then moves the state
 * from Loading to Editing or Error. The setters change the form only once the state is Editing.
 * submit checks the form, saves the text fields as a draft, then deletes and uploads the logo and
 * photos, updating the progress text between steps. The created draft id and the uploaded photo
 * URIs outlive a failed submit, so saving again continues the same draft.
 */
package com.selnenix.vl.directory.create

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryApiHttpException
import com.selnenix.vl.DirectoryImageUtils
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.resolveWebSessionCookie
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class DirectoryCreateListingViewModel(
    application: Application,
    private val categoryId: Int,
    private val subcategoryId: Int,
    private val userId: Int,
    private val editListingId: Int,
    val returnToDetail: Boolean,
    isOfficialInitial: Boolean = false,
) : AndroidViewModel(application) {

    /**
     * Supplies the session cookie used for the organization lookup and the profile phone offered
     * by useProfilePhone.
     */
    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    /**
     * Starts from the constructor value and is replaced by the loaded listing's subcategory when
     * that is positive, so edits keep the listing's own subcategory.
     */
    private var resolvedSubcategoryId: Int = subcategoryId
    /**
     * Overwritten from the loaded listing in edit mode. It lifts the contacts requirement in
     * submit and picks OfficialPublished over Success as the final event.
     */
    private var isOfficial: Boolean = isOfficialInitial
    private val _uiState = MutableStateFlow<DirectoryCreateListingUiState>(DirectoryCreateListingUiState.Loading)
    val uiState: StateFlow<DirectoryCreateListingUiState> = _uiState
    private val _events = MutableSharedFlow<DirectoryCreateListingEvent>()
    val events: SharedFlow<DirectoryCreateListingEvent> = _events.asSharedFlow()

    /**
     * Stays 0 until createListingDraft succeeds and is never reset afterwards. A second submit
     * after a partial failure therefore updates this draft instead of creating another one.
     */
    private var createdListingId: Int = 0
    /**
     * True only when editing a listing whose status is not "draft" and which is not official. Such
     * edits send only the text fields and skip all image steps.
     */
    private var isPublishedEdit: Boolean = false
    /**
     * Remembers photos already uploaded during this ViewModel's life, so a retried submit skips
     * them. It is cleared when existing photos are deleted.
     */
    private val uploadedPhotoUris = mutableSetOf<Uri>()

    init {
        loadInitialData()
    }

    /**
     * Returns the trimmed phone of the current profile, or an empty string when there is no
     * profile or no phone.
     */
    fun getProfilePhone(): String = authRepository.getCurrentProfile()?.phone?.trim().orEmpty()

    private fun loadInitialData() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cookie = resolveWebSessionCookie(authRepository)
                // A failed organization lookup falls back to an empty list instead of failing the
                // whole load, whereas a failed detail fetch below ends in the Error state.
                val orgs = runCatching { DirectoryApi.fetchUserOrganizations(userId, cookie) }.getOrDefault(emptyList())
                val form = when {
                    editListingId > 0 -> {
                        val dto = DirectoryApi.fetchListingDetail(editListingId, userId)
                        resolvedSubcategoryId = dto.subcategoryId?.takeIf { it > 0 } ?: subcategoryId
                        isOfficial = dto.isOfficial
                        // Computed from the server status, so the payload shape and the moderation
                        // path in submit depend on this load having finished.
                        isPublishedEdit = dto.status != "draft" && !dto.isOfficial
                        CreateListingFormState(
                            orgs = orgs,
                            placementType = if (dto.placementType == "organization") PlacementType.ORGANIZATION else PlacementType.INDIVIDUAL,
                            selectedOrgId = dto.organizationId,
                            title = pick(dto.pendingChanges, "title", dto.title),
                            description = pick(dto.pendingChanges, "description", dto.description),
                            phone = pick(dto.pendingChanges, "phone", dto.phone),
                            telegram = pick(dto.pendingChanges, "telegram", dto.telegram),
                            whatsapp = pick(dto.pendingChanges, "whatsapp", dto.whatsapp),
                            address = pick(dto.pendingChanges, "address", dto.address),
                            workingHours = pick(dto.pendingChanges, "working_hours", dto.workingHours),
                            website = pick(dto.pendingChanges, "website", dto.website),
                            existingLogoUrl = dto.logoUrl,
                            existingPhotoUrls = dto.photoUrls,
                        )
                    }
                    else -> CreateListingFormState(orgs = orgs)
                }
                // This is the only transition into Editing. Until it happens, every setter and
                // submit returns without effect.
                _uiState.value = DirectoryCreateListingUiState.Editing(
                    form = form,
                    isEditMode = editListingId > 0,
                    isPublishedEdit = isPublishedEdit,
                    isOfficial = isOfficial,
                )
            } catch (error: Exception) {
                _uiState.value = DirectoryCreateListingUiState.Error(
                    error.formatError(R.string.directory_form_load_error)
                )
            }
        }
    }

    // Values from pendingChanges take precedence over the listing's current ones.
    private fun pick(pending: Map<String, String>, key: String, fallback: String?): String {
        // A key that is present wins even when its value is null or empty. For example, pending
        // {"title": ""} yields "" rather than the listing's current title.
        return if (pending.containsKey(key)) pending[key].orEmpty() else fallback.orEmpty()
    }

    fun setPlacementType(type: PlacementType) = updateForm { it.copy(placementType = type) }
    fun setSelectedOrg(orgId: Int?) = updateForm { it.copy(selectedOrgId = orgId) }
    /**
     * Typing into a field clears only that field's error. The three contact setters all clear the
     * shared contactsError.
     */
    fun setTitle(v: String) = updateForm { it.copy(title = v, titleError = null) }
    fun setDescription(v: String) = updateForm { it.copy(description = v, descriptionError = null) }
    fun setPhone(v: String) = updateForm { it.copy(phone = v, contactsError = null) }
    fun setTelegram(v: String) = updateForm { it.copy(telegram = v, contactsError = null) }
    fun setWhatsapp(v: String) = updateForm { it.copy(whatsapp = v, contactsError = null) }
    fun setAddress(v: String) = updateForm { it.copy(address = v) }
    /**
     * Input is cut to its first 500 characters. The website setter below applies the same limit.
     */
    fun setWorkingHours(v: String) = updateForm { it.copy(workingHours = v.take(500)) }
    fun setWebsite(v: String) = updateForm { it.copy(website = v.take(500), websiteError = null) }
    fun setNewLogo(uri: Uri?) = updateForm { it.copy(newLogoUri = uri) }
    fun setNewPhotos(uris: List<Uri>) = updateForm { it.copy(newPhotoUris = uris) }
    /**
     * Dropping the new logo here keeps submit from uploading a replacement after deleting the
     * existing one.
     */
    fun markLogoForDeletion() = updateForm { it.copy(newLogoUri = null, deleteExistingLogo = true) }
    fun markPhotosForDeletion() = updateForm { it.copy(deleteExistingPhotos = true, newPhotoUris = emptyList()) }

    fun useProfilePhone() {
        val phone = getProfilePhone()
        // A blank profile phone leaves the form untouched, so an existing phone entry is not
        // wiped.
        if (phone.isNotBlank()) updateForm { it.copy(phone = phone, contactsError = null) }
    }

    private fun updateForm(transform: (CreateListingFormState) -> CreateListingFormState) {
        // A silent no-op while the state is Loading or Error.
        val current = _uiState.value as? DirectoryCreateListingUiState.Editing ?: return
        _uiState.value = current.copy(form = transform(current.form))
    }

    fun submit() {
        val current = _uiState.value as? DirectoryCreateListingUiState.Editing ?: return
        // Blocks a second submit while one is in flight.
        if (current.isSubmitting) return
        val form = current.form
        val titleError = if (form.title.isBlank()) getString(R.string.directory_validation_title) else null
        val descriptionError = if (form.description.isBlank()) getString(R.string.directory_validation_description) else null
        // Official listings may have no contacts at all. Others need at least one of phone,
        // Telegram or WhatsApp.
        val contactsError = if (!isOfficial && form.phone.isBlank() && form.telegram.isBlank() && form.whatsapp.isBlank()) {
            getString(R.string.directory_validation_contacts)
        } else null
        val websiteError = form.website.trim().takeIf { it.isNotEmpty() }?.let { url ->
            val host = url.removePrefix("https://").removePrefix("http://").substringBefore('/')
            if (!host.contains('.') || host.contains(' ')) {
                "Укажите адрес сайта, например example.ru"
            } else null
        }
        // All four errors are written together, so every invalid field is flagged in one pass and
        // none of them stops the checks that follow it.
        if (titleError != null || descriptionError != null || contactsError != null || websiteError != null) {
            _uiState.value = current.copy(
                form = form.copy(
                    titleError = titleError,
                    descriptionError = descriptionError,
                    contactsError = contactsError,
                    websiteError = websiteError,
                )
            )
            return
        }
        // A missing organization is reported as a Failure event rather than a form error, and only
        // after the field checks pass.
        if (form.placementType == PlacementType.ORGANIZATION && (form.selectedOrgId ?: 0) <= 0) {
            viewModelScope.launch { _events.emit(DirectoryCreateListingEvent.Failure(getString(R.string.directory_validation_org))) }
            return
        }
        _uiState.value = current.copy(isSubmitting = true, submitProgress = getString(R.string.directory_saving_draft))
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val placementType = if (form.placementType == PlacementType.ORGANIZATION) "organization" else "individual"
                val orgId = if (form.placementType == PlacementType.ORGANIZATION) form.selectedOrgId else null
                val payload = JSONObject().apply {
                    put("title", form.title.trim())
                    put("description", form.description.trim())
                    put("phone", form.phone.trim())
                    put("telegram", form.telegram.trim())
                    put("whatsapp", form.whatsapp.trim())
                    put("address", form.address.trim())
                    put("working_hours", form.workingHours.trim())
                    put("website", form.website.trim())
                    // Placement and category fields are sent only for drafts and new listings. A
                    // published edit carries just the text fields.
                    if (!isPublishedEdit) {
                        put("category_id", categoryId)
                        put("subcategory_id", resolvedSubcategoryId.takeIf { it > 0 } ?: JSONObject.NULL)
                        put("placement_type", placementType)
                        put("organization_id", if (placementType == "organization") orgId else JSONObject.NULL)
                    }
                }
                // Published edits go to updateListingDraft under the edit id and end with
                // ChangesSentToModeration. Image changes in the form are not sent on this path.
                if (isPublishedEdit) {
                    DirectoryApi.updateListingDraft(editListingId, userId, payload)
                    _events.emit(DirectoryCreateListingEvent.ChangesSentToModeration)
                    return@launch
                }
                // In create mode the first submit finds editListingId 0 and createdListingId 0, so
                // it creates a draft, say id 57. A retry then finds 57 and updates it.
                val draftId = editListingId.takeIf { it > 0 } ?: createdListingId
                val dto = if (draftId <= 0) {
                    DirectoryApi.createListingDraft(userId, payload).also { createdListingId = it.id }
                } else {
                    DirectoryApi.updateListingDraft(draftId, userId, payload)
                }

                // The old logo is removed either when deletion was asked for or when an existing
                // logo is being replaced by a new one.
                val shouldDeleteLogo = form.deleteExistingLogo ||
                    (!form.existingLogoUrl.isNullOrBlank() && form.newLogoUri != null)
                if (shouldDeleteLogo) {
                    setProgress(R.string.directory_progress_delete_logo)
                    DirectoryApi.deleteListingLogo(dto.id, userId)
                }
                if (form.deleteExistingPhotos) {
                    setProgress(R.string.directory_progress_delete_photos)
                    DirectoryApi.deleteListingPhotos(dto.id, userId)
                    uploadedPhotoUris.clear()
                }
                form.newLogoUri?.let { logo ->
                    setProgress(R.string.directory_progress_prepare_logo)
                    // An image that cannot be prepared aborts the whole submit through error(),
                    // unlike photos, which are skipped.
                    val prepared = DirectoryImageUtils.prepareForUpload(getApplication<Application>().contentResolver, logo)
                        ?: error(getString(R.string.directory_logo_prepare_error))
                    setProgress(R.string.directory_progress_upload_logo)
                    val logoUrl = DirectoryApi.uploadListingImage(userId, DirectoryImageUtils.buildFilename("logo", 999), "image/jpeg", prepared)
                    DirectoryApi.updateListingDraft(dto.id, userId, JSONObject().apply { put("logo_url", logoUrl) })
                }
                // The progress counters and filenames use the position in newPhotoUris, so after a
                // retry skips uploaded photos the numbering still matches the full list.
                form.newPhotoUris.forEachIndexed { index, uri ->
                    if (uri in uploadedPhotoUris) return@forEachIndexed
                    setProgress(R.string.directory_progress_prepare_photo_with_index, index + 1, form.newPhotoUris.size)
                    val prepared = DirectoryImageUtils.prepareForUpload(getApplication<Application>().contentResolver, uri) ?: return@forEachIndexed
                    setProgress(R.string.directory_progress_upload_photo_with_index, index + 1, form.newPhotoUris.size)
                    // The boolean argument is true only for the first photo in the list, and the
                    // index is passed along as well.
                    DirectoryApi.uploadListingPhoto(dto.id, userId, DirectoryImageUtils.buildFilename("photo", index), "image/jpeg", prepared, index == 0, index)
                    // Recorded only after a successful upload, so a photo that failed or was
                    // skipped is tried again on the next submit.
                    uploadedPhotoUris.add(uri)
                }
                _events.emit(
                    if (isOfficial) DirectoryCreateListingEvent.OfficialPublished
                    else DirectoryCreateListingEvent.Success
                )
            } catch (error: Exception) {
                val editing = _uiState.value as? DirectoryCreateListingUiState.Editing
                // Restores the form so the user can press save again. The form content itself is
                // kept.
                if (editing != null) _uiState.value = editing.copy(isSubmitting = false, submitProgress = "")
                // The server's own message is shown only for a 400 response with a non-blank
                // extracted text. Other errors go through formatError.
                val directServerMessage = (error as? DirectoryApiHttpException)?.let {
                    DirectoryApi.extractErrorMessage(it, "").takeIf { message -> message.isNotBlank() && it.code == 400 }
                }
                val baseMessage = directServerMessage ?: error.formatError(R.string.directory_save_draft_error)
                // A fixed hint is appended once a draft exists, because a retry will resume it
                // through createdListingId and uploadedPhotoUris.
                val suffix = if (createdListingId > 0) {
                    "\nЧерновик сохранён — нажмите «Сохранить» ещё раз, чтобы догрузить фото."
                } else ""
                _events.emit(DirectoryCreateListingEvent.Failure("$baseMessage$suffix"))
            }
        }
    }

    /**
     * Does nothing when the state has left Editing, so progress updates never bring back a state
     * that was replaced.
     */
    private fun setProgress(resId: Int, vararg args: Any?) {
        val current = _uiState.value as? DirectoryCreateListingUiState.Editing ?: return
        _uiState.value = current.copy(submitProgress = if (args.isEmpty()) getString(resId) else getString(resId, *args))
    }

    private fun getString(resId: Int, vararg args: Any?): String =
        if (args.isEmpty()) getApplication<Application>().getString(resId)
        else getApplication<Application>().getString(resId, *args)

    /**
     * Checks run in order and the first match wins: network errors, then auth codes, then 413,
     * then phrases in the response body, otherwise the fallback resource.
     */
    private fun Throwable.formatError(fallbackResId: Int): String = when {
        this is UnknownHostException || this is SocketTimeoutException -> getString(R.string.profile_network_error)
        this is DirectoryApiHttpException && (code == 401 || code == 403) -> getString(R.string.directory_create_requires_auth)
        this is DirectoryApiHttpException && code == 413 -> getString(R.string.directory_photo_size_error)
        this is DirectoryApiHttpException && responseBody.contains("Max image file size", ignoreCase = true) -> getString(R.string.directory_photo_size_error)
        this is DirectoryApiHttpException && responseBody.contains("Allowed formats", ignoreCase = true) -> getString(R.string.directory_photo_type_error)
        // Both phrases must appear, because "Maximum" alone also matches other server messages.
        this is DirectoryApiHttpException && responseBody.contains("Maximum", ignoreCase = true) && responseBody.contains("photos per listing", ignoreCase = true) -> getString(R.string.directory_photo_limits)
        this is DirectoryApiHttpException && responseBody.contains("tariff_id", ignoreCase = true) -> getString(R.string.directory_validation_tariff)
        else -> getString(fallbackResId)
    }

    /**
     * Passes every argument through to the ViewModel unchanged, including isOfficial as the
     * initial official flag.
     */
    class Factory(
        private val application: Application,
        private val categoryId: Int,
        private val subcategoryId: Int,
        private val userId: Int,
        private val editListingId: Int,
        private val returnToDetail: Boolean,
        private val isOfficial: Boolean = false,
    ) : ViewModelProvider.Factory {
        /**
         * The cast assumes the caller asked for this ViewModel class. Any other class would fail
         * only when the result is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DirectoryCreateListingViewModel(application, categoryId, subcategoryId, userId, editListingId, returnToDetail, isOfficial) as T
    }
}
