/*
 * Keeps the state of a list-and-detail screen of applications loaded over HTTP with a web session
 * cookie, and sends one-shot events that open URLs or show toasts. Network calls run on plain
 * threads, and they never write uiState themselves: each result is posted to the main looper
 * through post. The date filter is saved in private shared preferences and read back when the
 * object is built. start loads the list once, and each filter change loads it again. The
 * organization and guest lookup maps are fetched only while they are still empty.
 */
package com.selnenix.vl.kpp

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.KppApiHttpException
import com.selnenix.vl.KppApplicationDetailDto
import com.selnenix.vl.KppApplicationListItemDto
import com.selnenix.vl.KppApplicationsApi
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.resolveWebSessionCookie
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class KppViewModel(
    application: Application,
    private val onlineUrl: String,
) : AndroidViewModel(application) {

    /**
     * The first state already holds the saved filter, so the first load uses the last range the
     * user applied.
     */
    var uiState by mutableStateOf(KppUiState(filterState = readFilterState()))
        private set

    /**
     * With a buffered channel, trySend succeeds without a collector until the buffer is full, and
     * receiveAsFlow gives each event to only one collector.
     */
    private val _events = Channel<KppEvent>(Channel.BUFFERED)
    val events: Flow<KppEvent> = _events.receiveAsFlow()

    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set on the calling thread and cleared inside the posted result block, so a second call made
     * before the result arrives returns at once; openDetail also refuses while this is set.
     */
    private var loading = false
    private var hasLoaded = false

    private fun localized(@StringRes id: Int): String = getApplication<Application>().getString(id)

    /**
     * Loads only on the first call, so later calls (for example after recomposition) do not
     * reload.
     */
    fun start() {
        if (hasLoaded) return
        hasLoaded = true
        loadApplications()
    }

    fun openOnline() {
        _events.trySend(KppEvent.OpenUrl(onlineUrl))
    }

    /**
     * Gets the cookie, fills organizations, then fetches the list; any exception, including a
     * missing cookie, becomes an error text in uiState.
     */
    fun loadApplications() {
        if (loading) return
        loading = true
        uiState = uiState.copy(isLoading = true, error = null)
        Thread {
            try {
                val cookie = ensureSessionCookie()
                hydrateOrganizations(cookie)
                val filter = uiState.filterState.normalized()
                // Minutes behind UTC, same sign as JavaScript's getTimezoneOffset()
                val tzOffsetMinutes = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
                // Example: at UTC+3, getOffset returns 10800000 ms, which divided by 60000 is 180,
                // so the sent value is -180; at UTC-5 it is 300.
                val items = KppApplicationsApi.fetchApplications(cookie, filter.from, filter.to, tzOffsetMinutes)
                post {
                    uiState = uiState.copy(isLoading = false, error = null, items = items)
                    loading = false
                }
            } catch (e: Exception) {
                post {
                    uiState = uiState.copy(isLoading = false, error = resolveErrorText(e))
                    loading = false
                }
            }
        }.start()
    }

    fun openDetail(item: KppApplicationListItemDto) {
        // Items with a non-positive id cannot be fetched, so they are ignored.
        if (loading || item.id <= 0) return
        // A preview built from the list row lets the detail show at once, before the full fetch
        // returns.
        val preview = KppApplicationDetailDto(
            id = item.id,
            status = item.status,
            description = item.description,
            organizationName = item.organizationName,
            createdAt = item.createdAt,
            visitFrom = item.visitFrom,
            visitTo = item.visitTo,
            organizationId = item.organizationId,
            guestId = item.guestId,
            guestId2 = item.guestId2,
            orgAppNumber = item.orgAppNumber,
            pdfUrl = item.pdfUrl,
            tgPdfFileId = item.tgPdfFileId,
            guestPrimary = item.guestPrimary,
            guestSecondary = item.guestSecondary,
        )
        uiState = uiState.copy(mode = KppMode.DETAIL, detail = preview)
        hydrateGuestsForDetail(preview)
        Thread {
            try {
                val cookie = ensureSessionCookie()
                val detail = KppApplicationsApi.fetchApplicationDetail(cookie, item.id)
                post {
                    // Drops the result if the user went back or opened another item while the
                    // fetch ran.
                    if (uiState.mode != KppMode.DETAIL || uiState.detail?.id != item.id) return@post
                    uiState = uiState.copy(detail = detail)
                    hydrateGuestsForDetail(detail)
                }
            } catch (_: Exception) {
                // the preview built from the list item stays shown
            }
        }.start()
    }

    fun back() {
        uiState = uiState.copy(mode = KppMode.LIST, detail = null)
    }

    fun applyFilter(state: KppDateFilterState) {
        val normalized = state.normalized()
        uiState = uiState.copy(filterState = normalized)
        persistFilterState(normalized)
        loadApplications()
    }

    fun resetFilter() {
        val reset = KppDateFilterState.today()
        uiState = uiState.copy(filterState = reset)
        persistFilterState(reset)
        loadApplications()
    }

    fun openPdf() {
        val detail = uiState.detail
        // A missing detail or an id of 0 or less both give null here, and the user sees a toast
        // instead.
        val appId = detail?.id?.takeIf { it > 0 }
        if (appId == null) {
            _events.trySend(KppEvent.ShowToast(localized(R.string.kpp_pdf_not_ready)))
            return
        }
        // A failed cookie lookup becomes an empty string, and the PDF URL is still opened without
        // copying a cookie.
        val cookie = runCatching { ensureSessionCookie() }.getOrNull().orEmpty()
        if (cookie.isNotBlank()) {
            runCatching {
                // Copies the session into the WebView cookie store for that host, and flush writes
                // it to storage before the URL event is sent.
                val cm = CookieManager.getInstance()
                cm.setCookie("https://portal.example", cookie)
                cm.flush()
            }
        }
        _events.trySend(
            KppEvent.OpenUrl("https://portal.example/api/cabinet/applications/$appId/pdf?download=1")
        )
    }

    private fun hydrateGuestsForDetail(detail: KppApplicationDetailDto) {
        // A null guest id counts as 0, so the fetch is skipped only when both ids are missing or
        // non-positive.
        val id1 = detail.guestId ?: 0
        val id2 = detail.guestId2 ?: 0
        if (id1 <= 0 && id2 <= 0) return
        // The guest list is global, so once any guests are loaded there is no second fetch.
        if (uiState.guestsById.isNotEmpty()) return
        Thread {
            try {
                val cookie = ensureSessionCookie()
                val items = KppApplicationsApi.fetchGuests(cookie)
                    .associateBy { it.id }
                post {
                    uiState = uiState.copy(guestsById = items)
                }
            } catch (_: Exception) {
                // optional enrichment
            }
        }.start()
    }

    private fun hydrateOrganizations(cookie: String) {
        // Runs on the load thread. A failure is swallowed so the list fetch still goes ahead, and
        // the map stays empty, which allows a retry on the next load.
        if (uiState.organizationsById.isNotEmpty()) return
        runCatching {
            val map = KppApplicationsApi.fetchOrganizations(cookie)
                .associate { it.id to it.name }
            map
        }.onSuccess { map ->
            post {
                uiState = uiState.copy(organizationsById = map)
            }
        }
    }

    private fun ensureSessionCookie(): String {
        // Throws with the sign-in message so callers fail through their normal catch path.
        val cookie = resolveWebSessionCookie(authRepository).orEmpty()
        if (cookie.isBlank()) {
            throw IllegalStateException(localized(R.string.kpp_auth_dialog_message))
        }
        return cookie
    }

    private fun resolveErrorText(error: Throwable): String {
        // Example: an HTTP 401 or 403 gives the sign-in text, a 500 gives the list error, and the
        // IllegalStateException from ensureSessionCookie also falls to the list error.
        return when (error) {
            is UnknownHostException,
            is SocketTimeoutException,
            is TimeoutException -> localized(R.string.profile_network_error)
            is KppApiHttpException -> {
                when (error.code) {
                    401, 403 -> localized(R.string.kpp_auth_dialog_message)
                    else -> localized(R.string.kpp_list_load_error)
                }
            }
            else -> localized(R.string.kpp_list_load_error)
        }
    }

    private fun persistFilterState(state: KppDateFilterState) {
        prefs()
            .edit()
            .putString(KEY_FILTER_MODE, state.mode.name)
            .putString(KEY_FILTER_FROM, state.from)
            .putString(KEY_FILTER_TO, state.to)
            .apply()
    }

    private fun readFilterState(): KppDateFilterState {
        val prefs = prefs()
        val mode = runCatching {
            // A stored name that is not a valid mode makes valueOf throw, and the mode falls back
            // to TODAY; empty dates are left to normalized.
            KppFilterMode.valueOf(prefs.getString(KEY_FILTER_MODE, KppFilterMode.TODAY.name).orEmpty())
        }.getOrDefault(KppFilterMode.TODAY)
        val from = prefs.getString(KEY_FILTER_FROM, "").orEmpty()
        val to = prefs.getString(KEY_FILTER_TO, "").orEmpty()
        return KppDateFilterState(mode = mode, from = from, to = to).normalized()
    }

    private fun prefs() = getApplication<Application>()
        .getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE)

    /**
     * The Boolean from Handler.post is returned but ignored by every caller here.
     */
    private fun post(action: () -> Unit): Boolean {
        return mainHandler.post(action)
    }

    companion object {
        private const val PREFS_NAME = "kpp_filter_state"
        private const val KEY_FILTER_MODE = "mode"
        private const val KEY_FILTER_FROM = "from"
        private const val KEY_FILTER_TO = "to"
    }

    /**
     * Passes the application and the online URL into the view model, since the default provider
     * cannot supply the extra argument.
     */
    class Factory(
        private val application: Application,
        private val onlineUrl: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            KppViewModel(application, onlineUrl) as T
    }
}
