/*
 * Drives the screen for one directory listing. It loads the listing from a local cache and then
 * from the network, and exposes the result as a StateFlow that is Loading, Content or Error. User
 * actions become API calls and one-shot events such as toasts, URLs to open or text to share. Most
 * actions read the current Content and return early if there is none, set a busy flag, run the
 * request on Dispatchers.IO, clear the flag on the latest Content and call loadDetail to refresh.
 * A viewer id of zero or less means no signed-in user, and the actions that need one are then
 * blocked.
 */
package com.selnenix.vl.directory

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryApiHttpException
import com.selnenix.vl.DirectoryCache
import com.selnenix.vl.DirectoryListingDetailDto
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class DirectoryDetailViewModel(
    application: Application,
    val listingId: Int,
    private val initialViewerUserId: Int
) : AndroidViewModel(application) {
    private val authRepository = AuthRepositoryImpl(application.applicationContext)

    /**
     * Starts as Loading, so the first loadDetail may show cached data before the network answers.
     * Writes come from IO coroutines, and each one replaces the whole state with a copy of the
     * Content read just before.
     */
    private val _uiState = MutableStateFlow<DirectoryDetailUiState>(DirectoryDetailUiState.Loading)
    val uiState: StateFlow<DirectoryDetailUiState> = _uiState

    /**
     * Carries one-shot UI events. With no collector an emitted event is discarded, because there
     * is no replay. If a collector lags and the single buffer slot is full, tryEmit returns false
     * and the event is lost.
     */
    private val _event = MutableSharedFlow<DirectoryDetailEvent>(extraBufferCapacity = 1)
    val event: SharedFlow<DirectoryDetailEvent> = _event

    init {
        loadDetail()
    }

    fun retry() {
        // Going back to Loading lets loadDetail show the cached copy again and lets a new failure
        // replace the old Error state.
        _uiState.value = DirectoryDetailUiState.Loading
        loadDetail()
    }

    /**
     * Unlike retry, this keeps the current Content. The cache is then not re-applied, and a failed
     * fetch leaves the visible data in place.
     */
    fun reload() {
        loadDetail()
    }

    fun toggleOwnerInfoExpanded() {
        val current = currentContent() ?: return
        _uiState.value = current.copy(ownerInfoExpanded = !current.ownerInfoExpanded)
    }

    fun onCallClick() {
        val current = currentContent() ?: return
        // The dialer opens only if dialablePhone turns the cleaned text into a non-null number.
        // Blank, "null" or "undefined" values stop here.
        val phone = normalizePhone(current.detail?.phone) ?: return
        val viewerUserId = currentContent()?.viewerUserId
        // Call tracking runs without being awaited, and runCatching swallows its failures. The
        // dialer event below is emitted at once, whatever the tracking result.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.trackListingCallClick(
                    id = listingId,
                    userId = viewerUserId?.takeIf { validId -> validId > 0 }
                )
            }
        }
        _event.tryEmit(DirectoryDetailEvent.OpenDialer(phone))
    }

    fun onWhatsappClick() {
        val current = currentContent() ?: return
        // Only digits are kept, so a number like "+7 (912) 345-67-89" becomes 79123456789, with 11
        // digits, and goes into the WhatsApp chat URL.
        val phone = normalizeWhatsapp(current.detail?.whatsapp) ?: return
        _event.tryEmit(DirectoryDetailEvent.OpenUrl("https://wa.me/$phone"))
    }

    fun onTelegramClick() {
        val current = currentContent() ?: return
        // Either a handle or, for http(s) links, the link's path goes into the Telegram URL.
        val telegram = normalizeTelegram(current.detail?.telegram) ?: return
        _event.tryEmit(DirectoryDetailEvent.OpenUrl("https://t.me/$telegram"))
    }

    fun onRouteClick() {
        // The address is trimmed. A blank or missing address returns here instead of opening a
        // route.
        val address = currentContent()?.detail?.address?.trim().orEmpty().ifBlank { null } ?: return
        // Spaces and reserved characters are escaped for the geo query; for example "Main St 5"
        // becomes "Main%20St%205". The 0,0 coordinates leave the place to the query text.
        val encoded = Uri.encode(address)
        _event.tryEmit(DirectoryDetailEvent.OpenRoute("geo:0,0?q=$encoded"))
    }

    fun onOpenPhotoViewer(initialIndex: Int) {
        val photos = currentContent()?.resolvedPhotos ?: return
        // An empty list would give the viewer nothing to show, so no event is sent. initialIndex
        // is passed on without a range check.
        if (photos.isEmpty()) return
        _event.tryEmit(DirectoryDetailEvent.OpenPhotoViewer(photos, initialIndex))
    }

    fun deleteDraft() {
        val current = currentContent() ?: return
        // Deleting is allowed when the viewer owns a listing that is not blocked, or when the
        // listing is official and editable. Any other combination returns silently.
        if ((!current.detail.isOwned || current.detail.status == "blocked") && !(current.detail.isOfficial && current.detail.canEdit)) return
        if (current.viewerUserId <= 0) return

        // isDeleting is set first so the screen can show progress. It is cleared only on failure,
        // because success ends with the DraftDeleted event.
        _uiState.value = current.copy(isDeleting = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.deleteListing(listingId, userId = current.viewerUserId)
                // The cache entry is removed only after the server delete succeeds. Both steps
                // share one runCatching, so a cache error also takes the failure path.
                DirectoryCache.removeListingDetail(getApplication<Application>(), listingId)
            }.onSuccess {
                _event.tryEmit(DirectoryDetailEvent.DraftDeleted)
            }.onFailure { error ->
                val latest = currentContent() ?: current
                _uiState.value = latest.copy(isDeleting = false)
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, "Не удалось удалить карточку")
                    )
                )
            }
        }
    }

    fun pause() {
        // Shares the busy-flag, toast and reload flow of runOwnerAction; only the API call and
        // texts differ.
        runOwnerAction(
            successText = "Карточка скрыта из справочника",
            failureText = "Не удалось снять с публикации"
        ) { viewerUserId ->
            DirectoryApi.pauseListing(listingId, viewerUserId)
        }
    }

    fun resume() {
        runOwnerAction(
            successText = "Карточка снова в справочнике",
            failureText = "Не удалось вернуть карточку"
        ) { viewerUserId ->
            DirectoryApi.resumeListing(listingId, viewerUserId)
        }
    }

    fun pay() {
        val current = currentContent() ?: return
        // isActionRunning works as a lock shared with runOwnerAction, so a second tap while a pay,
        // pause or resume is in flight is ignored.
        if (current.viewerUserId <= 0 || current.isActionRunning) return
        _uiState.value = current.copy(isActionRunning = true)
        viewModelScope.launch(Dispatchers.IO) {
            val payResult = runCatching { DirectoryApi.payListing(listingId, current.viewerUserId) }
            payResult.onSuccess { payment ->
                if (payment == "insufficient_funds") {
                    // Personal listings get an in-screen top-up offer built from the freshly
                    // fetched balance. Organization listings only get a toast, since the offer
                    // shows the viewer's own profile balance.
                    if (current.detail.placementType != "organization") {
                        val balance = refreshedBalance()
                        val refreshed = currentContent() ?: current
                        // topUpOffer is one of the fields that loadDetail carries over, so the
                        // offer survives the reload started below.
                        _uiState.value = refreshed.copy(
                            topUpOffer = DirectoryTopUpOffer(
                                message = "Недостаточно кристаллов для публикации. На балансе: $balance.",
                                balance = balance
                            )
                        )
                    } else {
                        _event.tryEmit(
                            DirectoryDetailEvent.ShowToast(
                                "Недостаточно кристаллов на балансе организации. Пополните его и попробуйте снова"
                            )
                        )
                    }
                } else {
                    _event.tryEmit(DirectoryDetailEvent.ShowToast("Карточка оплачена и опубликована"))
                }
            }
            payResult.onFailure { error ->
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, "Не удалось оплатить карточку")
                    )
                )
            }
            // Runs after both result branches. The flag is cleared on the newest Content before
            // reloading, and loadDetail keeps this cleared value.
            _uiState.value = (currentContent() ?: current).copy(isActionRunning = false)
            loadDetail()
        }
    }

    private fun runOwnerAction(
        successText: String,
        failureText: String,
        action: (viewerUserId: Int) -> Unit
    ) {
        val current = currentContent() ?: return
        // Returns when there is no signed-in viewer or another pay, pause or resume action is
        // running.
        if (current.viewerUserId <= 0 || current.isActionRunning) return
        _uiState.value = current.copy(isActionRunning = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The action runs on the IO dispatcher, so it may block on network calls. Any
                // exception it throws becomes the failure toast.
                action(current.viewerUserId)
            }.onSuccess {
                _event.tryEmit(DirectoryDetailEvent.ShowToast(successText))
            }.onFailure { error ->
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, failureText)
                    )
                )
            }
            _uiState.value = (currentContent() ?: current).copy(isActionRunning = false)
            // The reload picks up the server's new status after either outcome.
            loadDetail()
        }
    }

    fun showReportDialog() {
        val current = currentContent() ?: return
        // A viewer who is not signed in gets a toast instead of the dialog. submitReport checks
        // the same rule again.
        if (current.viewerUserId <= 0) {
            _event.tryEmit(DirectoryDetailEvent.ShowToast("Войдите в аккаунт, чтобы пожаловаться"))
            return
        }
        _uiState.value = current.copy(reportDialogVisible = true)
    }

    fun dismissReportDialog() {
        val current = currentContent() ?: return
        _uiState.value = current.copy(reportDialogVisible = false)
    }

    fun submitReport(reason: String, comment: String?) {
        val current = currentContent() ?: return
        if (current.viewerUserId <= 0) return
        // The dialog closes before the request starts, so the result comes back only as a toast.
        _uiState.value = current.copy(reportDialogVisible = false)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.reportListing(listingId, current.viewerUserId, reason, comment)
            }.onSuccess {
                _event.tryEmit(DirectoryDetailEvent.ShowToast("Спасибо! Жалоба отправлена модератору"))
            }.onFailure { error ->
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, "Не удалось отправить жалобу")
                    )
                )
            }
        }
    }

    fun share() {
        val detail = currentContent()?.detail ?: return
        // Builds the share text: the trimmed title, then labelled phone, WhatsApp and Telegram
        // lines where they are not blank, then the address and website appended as they are, then
        // a fixed footer.
        val text = buildString {
            append(detail.title.trim())
            detail.phone?.trim()?.takeIf { it.isNotBlank() }?.let {
                append("\nТелефон: ")
                append(it)
            }
            detail.whatsapp?.trim()?.takeIf { it.isNotBlank() }?.let {
                append("\nWhatsApp: ")
                append(it)
            }
            detail.telegram?.trim()?.takeIf { it.isNotBlank() }?.let {
                append("\nTelegram: ")
                append(it)
            }
            detail.address?.trim()?.takeIf { it.isNotBlank() }?.let { append(it) }
            detail.website?.trim()?.takeIf { it.isNotBlank() }?.let { append(it) }
            append("\n\nИз справочника приложения «Купол» — directory-app.example")
        }
        _event.tryEmit(DirectoryDetailEvent.ShareText(text))
    }

    fun onWebsiteClick() {
        val website = currentContent()?.detail?.website?.trim().orEmpty()
        if (website.isBlank()) return
        val url = if (website.startsWith("http://") || website.startsWith("https://")) {
            website
        } else {
            "https://$website"
        }
        _event.tryEmit(DirectoryDetailEvent.OpenUrl(url))
    }

    fun fetchTariffsAndShowSubmitDialog() {
        val current = currentContent() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Asks for up to 100 tariffs that match the listing's placement type. This flow
                // sets no busy flag.
                DirectoryApi.fetchTariffs(
                    limit = 100,
                    placementType = current.detail.placementType
                )
            }.onSuccess { tariffs ->
                if (tariffs.isEmpty()) {
                    _event.tryEmit(DirectoryDetailEvent.ShowToast("Нет доступных тарифов"))
                } else {
                    // A non-null tariff list is what opens the picker, and dismissTariffPicker
                    // closes it by setting the list back to null.
                    _uiState.value = (currentContent() ?: current).copy(tariffPickerTariffs = tariffs)
                }
            }.onFailure {
                _event.tryEmit(DirectoryDetailEvent.ShowToast("Не удалось загрузить тарифы"))
            }
        }
    }

    fun dismissTariffPicker() {
        val current = currentContent() ?: return
        _uiState.value = current.copy(tariffPickerTariffs = null)
    }

    fun submitForModeration(tariffId: Int) {
        val current = currentContent() ?: return
        // isSubmitting blocks a second submit while one is in flight. Both outcomes clear it
        // before reloading.
        if (current.viewerUserId <= 0 || current.isSubmitting) return
        _uiState.value = current.copy(isSubmitting = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.submitListing(listingId, current.viewerUserId, tariffId)
            }.onSuccess {
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        "Карточка отправлена на модерацию. Кристаллы спишутся после одобрения"
                    )
                )
                val refreshed = currentContent() ?: current
                _uiState.value = refreshed.copy(isSubmitting = false)
                loadDetail()
            }.onFailure { error ->
                val refreshed = currentContent() ?: current
                _uiState.value = refreshed.copy(isSubmitting = false)
                // Unlike other actions, this error text comes from resolveApiError, which reads
                // the server's JSON body.
                val text = resolveApiError(error)
                _event.tryEmit(DirectoryDetailEvent.ShowToast(text))
                loadDetail()
            }
        }
    }

    fun fetchRenewPreviewAndShow(tariffId: Int? = null) {
        val current = currentContent() ?: return
        // isRenewPreviewLoading guards against duplicate preview requests. A null tariffId sends
        // the request without a chosen tariff.
        if (current.viewerUserId <= 0 || current.isRenewPreviewLoading) return
        _uiState.value = current.copy(isRenewPreviewLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.fetchListingRenewPreview(
                    id = listingId,
                    userId = current.viewerUserId,
                    tariffId = tariffId
                )
            }.onSuccess { preview ->
                _uiState.value = (currentContent() ?: current).copy(
                    renewDialogPreview = preview,
                    isRenewPreviewLoading = false
                )
            }.onFailure { error ->
                _uiState.value = (currentContent() ?: current).copy(isRenewPreviewLoading = false)
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, "Не удалось получить условия продления")
                    )
                )
            }
        }
    }

    fun dismissTopUpOffer() {
        val current = currentContent() ?: return
        _uiState.value = current.copy(topUpOffer = null)
    }

    private fun refreshedBalance(): Int {
        // A failed or null network refresh falls back to the cached auth state. A viewer who is
        // not Authorized, or has null tokens, gets a balance of 0.
        val profile = runCatching { authRepository.refreshProfileWithRetry() }
            .getOrNull()
            ?: authRepository.getCachedAuthState()
        return (profile as? AuthState.Authorized)?.profile?.tokens ?: 0
    }

    fun dismissRenewDialog() {
        val current = currentContent() ?: return
        _uiState.value = current.copy(renewDialogPreview = null)
    }

    fun submitRenew() {
        val current = currentContent() ?: return
        // The preview is read before the dialog is cleared. Its tariff and period end go to the
        // server, and with no preview both are sent as null.
        val preview = current.renewDialogPreview
        if (current.viewerUserId <= 0 || current.isRenewing) return
        // The dialog closes as soon as the renewal starts, and isRenewing blocks repeats.
        _uiState.value = current.copy(isRenewing = true, renewDialogPreview = null)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                DirectoryApi.renewListing(
                    id = listingId,
                    userId = current.viewerUserId,
                    tariffId = preview?.tariffId,
                    expectedPeriodEndsAt = preview?.periodEndsAt
                )
            }.onSuccess {
                _event.tryEmit(DirectoryDetailEvent.ShowToast("Публикация продлена"))
                _uiState.value = (currentContent() ?: current).copy(isRenewing = false)
                loadDetail()
            }.onFailure { error ->
                _uiState.value = (currentContent() ?: current).copy(isRenewing = false)
                _event.tryEmit(
                    DirectoryDetailEvent.ShowToast(
                        DirectoryApi.extractErrorMessage(error, "Не удалось продлить публикацию")
                    )
                )
                // On a 409 conflict the screen reloads so it shows the listing's current state,
                // such as a changed period end. Other errors keep the current data.
                if (error is DirectoryApiHttpException && error.code == 409) {
                    loadDetail()
                }
            }
        }
    }

    private fun loadDetail() {
        viewModelScope.launch(Dispatchers.IO) {
            // The cache is read on every call but applied only while the state is Loading, which
            // happens at startup or after retry. Reloads that come after an action skip it and
            // keep the current Content.
            val cachedDetail = DirectoryCache.readListingDetail(getApplication<Application>(), listingId)
            val viewerUserId = resolveViewerUserId()
            if (cachedDetail != null && _uiState.value is DirectoryDetailUiState.Loading) {
                _uiState.value = buildContent(cachedDetail, viewerUserId = viewerUserId)
            }

            runCatching {
                // The viewer id is sent only when it is positive, so anonymous viewers fetch
                // without one.
                DirectoryApi.fetchListingDetail(listingId, viewerUserId.takeIf { it > 0 })
            }.onSuccess { detail ->
                DirectoryCache.saveListingDetail(getApplication<Application>(), detail)
                val currentUi = currentContent()
                // The Content is rebuilt from the fresh DTO. ownerInfoExpanded, isRenewing,
                // isActionRunning and topUpOffer are carried over. Any other UI field, such as
                // isSubmitting or an open dialog, takes whatever value buildContent's Content
                // gives it.
                _uiState.value = buildContent(
                    detail,
                    viewerUserId = viewerUserId,
                    ownerInfoExpanded = currentUi?.ownerInfoExpanded ?: false
                ).copy(
                    isRenewing = currentUi?.isRenewing ?: false,
                    isActionRunning = currentUi?.isActionRunning ?: false,
                    topUpOffer = currentUi?.topUpOffer
                )
            }.onFailure { error ->
                if (error is DirectoryApiHttpException && error.code == 404) {
                    // A 404 means the listing is gone, so its cached copy is dropped and will not
                    // be shown next time.
                    DirectoryCache.removeListingDetail(getApplication<Application>(), listingId)
                }
                // Data already on screen, from the cache or an earlier load, is kept when a later
                // fetch fails. The Error state replaces only Loading or an earlier Error.
                if (_uiState.value !is DirectoryDetailUiState.Content) {
                    _uiState.value = DirectoryDetailUiState.Error("Не удалось загрузить объявление")
                }
            }
        }
    }

    private fun buildContent(
        detail: DirectoryListingDetailDto,
        viewerUserId: Int,
        ownerInfoExpanded: Boolean = false
    ): DirectoryDetailUiState.Content {
        // Non-blank photoUrls are used first. Only if none remain do photoUrl and then logoUrl
        // fill in. For example [" a ", "", "a"] gives ["a"] once duplicates are removed.
        val resolved = mutableListOf<String>()
        detail.photoUrls.forEach { raw ->
            val value = raw.trim()
            if (value.isNotBlank()) resolved += value
        }
        if (resolved.isEmpty()) {
            detail.photoUrl?.trim()?.takeIf { it.isNotBlank() }?.let { resolved += it }
            detail.logoUrl?.trim()?.takeIf { it.isNotBlank() }?.let { resolved += it }
        }
        return DirectoryDetailUiState.Content(
            detail = detail,
            resolvedPhotos = resolved.distinct(),
            viewerUserId = viewerUserId,
            ownerInfoExpanded = ownerInfoExpanded
        )
    }

    private fun resolveViewerUserId(): Int {
        // A positive constructor id is used without looking at auth. Otherwise the cached
        // Authorized profile id is used, or 0 when there is none.
        if (initialViewerUserId > 0) return initialViewerUserId
        return (authRepository.getCachedAuthState() as? AuthState.Authorized)?.profile?.id?.toInt() ?: 0
    }

    private fun resolveApiError(error: Throwable): String {
        val fallback = "Ошибка сервера"
        if (error is DirectoryApiHttpException) {
            // For HTTP errors with a body, the JSON "message" is used, then "detail", then the
            // fallback. A body that is not JSON also gives the fallback.
            val body = error.responseBody.trim()
            if (body.isNotBlank()) {
                return runCatching {
                    val json = JSONObject(body)
                    json.optString("message", "")
                        .ifBlank { json.optString("detail", "") }
                        .ifBlank { fallback }
                }.getOrDefault(fallback)
            }
        }
        // Non-HTTP errors, and HTTP errors with a blank body, use the exception message, or an
        // empty string when there is none.
        return error.message?.takeIf { it.isNotBlank() } ?: ""
    }

    private fun normalizePhone(raw: String?): String? {
        return dialablePhone(normalizeText(raw))
    }

    private fun normalizeWhatsapp(raw: String?): String? {
        val value = normalizeText(raw) ?: return null
        val digits = buildString {
            value.forEach { ch ->
                if (ch.isDigit()) append(ch)
            }
        }
        // Only 10 to 15 digits are accepted. Fewer or more gives null, so the WhatsApp button does
        // nothing.
        return digits.takeIf { it.length in 10..15 }
    }

    private fun normalizeTelegram(raw: String?): String? {
        val value = normalizeText(raw) ?: return null
        // For an http or https link, only the parsed URI path is used. A parse failure or empty
        // path gives null.
        if (value.startsWith("http://") || value.startsWith("https://")) {
            val path = runCatching { Uri.parse(value) }.getOrNull()?.path.orEmpty().trim(*charArrayOf())
            return path.trim().takeIf { it.isNotBlank() }
        }
        return value.trimStart(*charArrayOf()).takeIf { it.isNotBlank() }
    }

    private fun normalizeText(raw: String?): String? {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return null
        val lowered = value.lowercase()
        // Both words are matched case-insensitively, so " NULL " or "Undefined" count as missing,
        // like blank text.
        if (lowered == "null" || lowered == "undefined") return null
        return value
    }

    /**
     * Returns null while the state is Loading or Error, which is why most actions return early
     * until data has loaded.
     */
    private fun currentContent(): DirectoryDetailUiState.Content? = _uiState.value as? DirectoryDetailUiState.Content

    class Factory(
        private val application: Application,
        private val listingId: Int,
        private val initialViewerUserId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this ViewModel whatever modelClass is asked for, passing listingId and the
            // viewer id that the default factory could not provide.
            return DirectoryDetailViewModel(application, listingId, initialViewerUserId) as T
        }
    }
}
