/*
 * Runs the courier cabinet screen: it loads the profile, active jobs, unread news and chat counts,
 * the load timeline and the zone contours, and publishes them through StateFlows. load() first
 * shows a cached profile from CourierOfflineRepository, then fetches fresh data on the IO
 * dispatcher and replaces the state with Content. The online toggle and zone changes go through
 * blocked(), mark the cabinet uncertain before calling the server, and are settled by
 * applyProfileUpdate. A connection collector started in init flags content as cached while offline
 * and reloads on reconnect, but only after reload() has set visible and before onScreenPaused()
 * clears it.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.offline.CourierOfflineRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * userId scopes every server call, the offline repository and the presence owner, so one instance
 * serves one courier.
 */
class CourierCabinetViewModel(
    application: Application,
    val userId: Int
) : AndroidViewModel(application) {

    /**
     * A factory is needed because the constructor takes userId beyond the Application; create
     * ignores modelClass and always builds this class, hence the unchecked cast.
     */
    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierCabinetViewModel(application, userId) as T
    }

    private val _uiState = MutableStateFlow<CourierCabinetUiState>(CourierCabinetUiState.Loading)
    val uiState: StateFlow<CourierCabinetUiState> = _uiState

    private val _zoneBoundaries = MutableStateFlow<Map<Int, String>>(emptyMap())
    val zoneBoundaries: StateFlow<Map<Int, String>> = _zoneBoundaries

    /**
     * Stays a warning until the first successful contour fetch sets it to null, either in load()
     * or in refreshZonesFallback().
     */
    private val _boundaryError = MutableStateFlow<String?>("Контуры ещё не загружены")
    val boundaryError: StateFlow<String?> = _boundaryError

    private val activeStatuses = setOf(
        "accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way"
    )

    /**
     * Guards against overlapping loads; both the success and the failure branch reset it, and a
     * call made while it is set is dropped rather than queued.
     */
    private var isLoading = false
    private val presenceOwner = CourierPresenceOwner(userId, AuthRepositoryImpl.sessionRevision)
    private val offline = CourierOfflineRepository(application, userId)
    val connection = offline.connection
    /**
     * Set only by reload() and cleared by onScreenPaused(), so a plain load() never enables the
     * auto-refresh on reconnect.
     */
    private var visible = false

    private val _onlineError = MutableStateFlow<Throwable?>(null)
    val onlineError: StateFlow<Throwable?> = _onlineError

    private val _zonesError = MutableStateFlow<Throwable?>(null)
    val zonesError: StateFlow<Throwable?> = _zonesError

    init {
        viewModelScope.launch {
            // Remembers the previous emission, so a reload fires only on a transition:
            // offline=true followed by offline=false with available=true triggers one reload,
            // while repeated online emissions trigger none.
            var wasOffline = false
            connection.collect {
                if (it.offline) currentContent()?.let { content -> _uiState.value=content.copy(fromCache=true) }
                if (visible && wasOffline && !it.offline && it.available) {
                    // Back online while the screen is shown: mark the content as cached and refresh it.
                    currentContent()?.let { content -> _uiState.value=content.copy(fromCache=true) }; reload()
                }
                wasOffline = it.offline
            }
        }
    }

    fun onScreenPaused() { visible=false }
    fun load(showLoadingOverlay: Boolean = true) {
        if (isLoading) return; isLoading = true
        // The overlay never hides content already on screen.
        if (showLoadingOverlay && _uiState.value !is CourierCabinetUiState.Content) _uiState.value = CourierCabinetUiState.Loading
        viewModelScope.launch(Dispatchers.IO) { runCatching {
            // Only when nothing real is shown yet does the cached profile appear first, marked
            // fromCache with an unread news count of zero, before any network work.
            if (_uiState.value !is CourierCabinetUiState.Content) offline.cachedProfile()?.let {
                _uiState.value = CourierCabinetUiState.Content(profile=it,activeJobs=offline.cachedJobs()?:emptyList(),unreadNewsCount=0,fromCache=true)
            }
            // If this throws, the whole load goes to onFailure like any other fetch error.
            offline.ensureOnline()
            // A missing profile becomes an exception here, so it takes the same failure path as a
            // network error.
            val profile = offline.fetchProfile() ?: error("Профиль не найден")
            // A boundary failure only sets a separate warning; the rest of the cabinet still loads.
            runCatching { CourierMobileApi.fetchZoneBoundaries(userId) }
                .onSuccess { _zoneBoundaries.value = it; _boundaryError.value = null }
                .onFailure { _boundaryError.value = "Не удалось обновить контуры зон" }
            val jobs = offline.fetchJobs()
            // News, chat and timeline failures degrade to 0 or null instead of failing the load.
            val unreadNews = runCatching {
                CourierMobileApi.fetchCourierNews(userId, 1).unread
            }.getOrDefault(0)
            val unreadChat = runCatching { CourierMobileApi.fetchCityChat(userId, 1).unreadCount }.getOrDefault(0)

            val loadTimeline = runCatching {
                CourierMobileApi.fetchLoadTimeline(userId)
            }.getOrNull()

            // Negative counters from the server are clamped, for example -3 becomes 0.
            CabinetLoadResult(
                profile = profile,
                activeJobs = jobs,
                unreadNews = unreadNews.coerceAtLeast(0),
                unreadChat = unreadChat.coerceAtLeast(0),
                loadTimeline = loadTimeline
            )
        }.onSuccess { result ->
            if (!offline.valid()) { isLoading=false; return@onSuccess }
            // A completed full load clears the uncertain flag; the zone list expansion is carried
            // over from the old content, defaulting to collapsed.
            offline.cabinetUncertain(false); val content=currentContent()
            _uiState.value = CourierCabinetUiState.Content(
                profile = result.profile,
                activeJobs = result.activeJobs,
                unreadNewsCount = result.unreadNews,
                unreadChatCount = result.unreadChat,
                loadTimeline = result.loadTimeline,
                areZonesExpanded = content?.areZonesExpanded ?: false
            )
            // Job details are prefetched only after the new state is published.
            offline.prefetchDetails(result.activeJobs)
            isLoading = false
        }.onFailure { throwable ->
            isLoading = false
            // If the repository is no longer valid, the state is left untouched.
            if (!offline.valid()) return@onFailure
            /* Don't drop a loaded screen back to a fatal placeholder because a refresh failed.
             * Only surface the error when there is nothing real to show yet. */
            if (throwable is CourierMobileApiHttpException && (throwable.code == 401 || throwable.code == 403)) {
                /* 401/403 always replace the screen with the error state. */
                _uiState.value = buildInitialErrorState(throwable)
            } else if (_uiState.value !is CourierCabinetUiState.Content) {
                // Other failures keep any content already shown, cached content included, so a
                // refresh never wipes the screen.
                _uiState.value = buildInitialErrorState(throwable)
            }
        } }
    }

    fun reload() { visible=true; load(showLoadingOverlay = false) }
    /**
     * With no content every action is blocked. When the data cannot be trusted (invalid
     * repository, no connection, cached, needing sync or uncertain) it shows a message and starts
     * a quiet load if the connection allows. Otherwise it blocks only while another update is in
     * flight.
     */
    private fun blocked(): Boolean { val content=currentContent()?:return true
        return if(!offline.valid()||!connection.value.available||content.fromCache||content.needsSync||offline.cabinetUncertain()) {
            _uiState.value=content.copy(errorMessage="Действие требует соединения и сверки кабинета с сервером.")
            if(connection.value.available&&offline.valid()) load(showLoadingOverlay=false); true
        } else content.isOnlineUpdating||content.isZonesUpdating
    }
    fun setOnline(isOnline: Boolean) {
        if (blocked()) return
        // Set before the request so that blocked() refuses further actions until
        // applyProfileUpdate or a successful load clears it.
        offline.cabinetUncertain(true)
        val content = currentContent() ?: return
        _uiState.value = content.copy(isOnlineUpdating = true)

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                CourierMobileApi.setOnline(userId, isOnline)
            }.onSuccess { profile ->
                applyProfileUpdate(profile)
            }.onFailure { throwable ->
                if (!offline.valid()) return@onFailure
                // On failure the presence tracker gets a null profile, and the pre-request
                // snapshot comes back with needsSync set, which keeps blocked() refusing actions
                // while that content is shown.
                CourierPresence.tracker.changed(presenceOwner, null)
                _uiState.value = content.copy(
                    isOnlineUpdating = false, needsSync = true,
                    errorMessage = "Не получен ответ сервера. Обновите кабинет перед повтором."
                ); _onlineError.value = throwable
            }
        }
    }

    fun toggleZone(zoneId: Int) {
        val content = currentContent() ?: return

        val profile = content.profile ?: return
        val available = profile.availableDeliveryZones
        // Taps on zones that are not currently offered are ignored.
        if (available.none { it.id == zoneId }) return
        // Keep only the selected zones that are currently offered, then flip the tapped one.
        val visibleAvailableIds = profile.availableDeliveryZones.map { it.id }.toSet()
        // Example: offered {1,2,3} and selected {2,5}; this gives {2}, and tapping 3 yields {2,3}.
        // Tapping 2 instead yields {}, which updateZones rejects.
        val updatedIds = profile.deliveryZones.map { it.id }.filter { it in visibleAvailableIds }.toMutableSet()
        if (!updatedIds.add(zoneId)) updatedIds.remove(zoneId)

        updateZones(updatedIds.toList())
    }

    fun updateZones(zoneIds: List<Int>) {
        if (blocked()) return
        val content = currentContent()?:return
        // The empty list is rejected before the cabinet is marked uncertain, so the rejection
        // leaves no uncertainty behind.
        if(zoneIds.isEmpty()){_uiState.value=content.copy(errorMessage="Должна оставаться хотя бы одна активная зона");return}
        offline.cabinetUncertain(true)

        _uiState.value = content.copy(isZonesUpdating = true)

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Both lists are sorted, and the current one comes from the snapshot taken before
                // the request, so the server receives the old and new selections side by side.
                val deliveryZoneIds = zoneIds.sorted()
                val currentDeliveryZoneIds = content.profile.deliveryZones.map { it.id }.sorted()

                // Only the user id and the last two zone-list arguments carry values; every other
                // argument is null.
                CourierMobileApi.upsertProfile(
                    userId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    deliveryZoneIds,
                    currentDeliveryZoneIds
                )
            }.onSuccess { profile ->
                applyProfileUpdate(profile)
            }.onFailure { throwable ->
                if (!offline.valid()) return@onFailure
                _uiState.value = content.copy(
                    isZonesUpdating = false, needsSync = true,
                    errorMessage = "Не получен ответ сервера. Обновите кабинет перед повтором."
                ); _zonesError.value = throwable
                // After a failed update the server profile is re-read. If that succeeds, it
                // replaces the state and clears uncertainty, and the message says the change is
                // unconfirmed. If it fails too, the needsSync snapshot stays.
                runCatching { offline.fetchProfile() }.onSuccess { profile -> profile?.let {
                    applyProfileUpdate(it); currentContent()?.let { shown -> _uiState.value=shown.copy(errorMessage="Изменение не подтверждено. Показано состояние сервера: ${throwable.message.orEmpty()}")}
                } }
            }
        }
    }

    /**
     * A purely local toggle, with no server call and no blocked() check.
     */
    fun toggleZonesExpanded() {
        val content = currentContent() ?: return

        _uiState.value = content.copy(
            areZonesExpanded = !content.areZonesExpanded
        )
    }

    /**
     * Rebuilds Content from the server profile and keeps jobs, counters and timeline from the
     * current content; unlike load(), expansion defaults to expanded here. Results arriving after
     * the repository became invalid are ignored.
     */
    private fun applyProfileUpdate(profile: CourierProfileDto) {
        if (!offline.valid()) return
        offline.cabinetUncertain(false)
        offline.cacheProfile(profile)
        CourierPresence.tracker.changed(presenceOwner, profile)
        val content = currentContent()
        _uiState.value = CourierCabinetUiState.Content(
            profile = profile,
            activeJobs = content?.activeJobs.orEmpty(),
            unreadNewsCount = content?.unreadNewsCount ?: 0,
            unreadChatCount = content?.unreadChatCount ?: 0,
            loadTimeline = content?.loadTimeline,
            areZonesExpanded = content?.areZonesExpanded ?: true,
            isZonesUpdating = false,
            isOnlineUpdating = false
        )
    }

    /** Reloads only the zone contours, after a failed load left them out. */
    fun refreshZonesFallback() {
        // Repeats the contour step of load() on its own, without the isLoading guard.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.fetchZoneBoundaries(userId) }
                .onSuccess { _zoneBoundaries.value = it; _boundaryError.value = null }
                .onFailure { _boundaryError.value = "Не удалось обновить контуры зон" }
        }
    }

    /**
     * The UI calls these after showing a one-shot error so that it is not shown again.
     */
    fun consumeOnlineError() { _onlineError.value = null }
    fun consumeZonesError() { _zonesError.value = null }

    /**
     * Returns null in the Loading and Error states, which turns every action into a no-op.
     */
    private fun currentContent() = _uiState.value as? CourierCabinetUiState.Content

    private fun buildInitialErrorState(throwable: Throwable): CourierCabinetUiState.Error {
        val application = getApplication<Application>()

        // An IOException, or an HTTP exception with code -1, counts as being offline.
        val isOfflineError = throwable is IOException ||
            throwable is CourierMobileApiHttpException &&
            throwable.code == -1

        // Only the offline error sets isRetryable; the other branch leaves it unset and takes its
        // message from CourierErrorUi.
        return if (isOfflineError) {
            CourierCabinetUiState.Error(
                title = application.getString(R.string.courier_cabinet_offline_title),
                message = application.getString(R.string.courier_cabinet_offline_message),
                isRetryable = true
            )
        } else {
            CourierCabinetUiState.Error(
                title = application.getString(R.string.courier_cabinet_load_error_title),
                message = CourierErrorUi.message(application, throwable)
            )
        }
    }
}
