/*
 * Drives the carpool feed screen. It holds a Compose-observed CarpoolFeedUiState plus the selected
 * ride and request, and it loads the feed, responses, the user's own rides and requests, and the
 * pending badge through CarpoolApi. Each load resolves the web session cookie on the calling
 * thread, runs the network call on a new background thread, and posts the result back through a
 * main-looper Handler, so uiState is written on the main thread. init has to run first because it
 * sets currentUserId, which the user-specific loaders check before calling the API. A ride id
 * passed in as a deep link is opened once, after a feed load, through the onOpenRideById callback.
 */
package com.selnenix.vl.carpool.feed

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolFeedDto
import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.CarpoolRideDto
import com.selnenix.vl.resolveWebSessionCookie
import kotlin.concurrent.thread

private const val PREFS = "carpool_prefs"

private const val PREF_SECTION = "section"

private const val PREF_FEED_TAB = "feed_tab"

class CarpoolFeedViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Moves background results back onto the main thread, where the Compose state is written.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val authRepo by lazy { AuthRepositoryImpl(application) }

    /**
     * A value of 0 means there is no usable profile. loadPendingBadge, loadResponses and
     * loadMyItems skip the network call when it is 0 or below.
     */
    private var currentUserId: Long = 0L

    // ── UI state ──────────────────────────────────────────────────────────────
    var uiState by mutableStateOf(CarpoolFeedUiState())
        private set

    var selectedRequest: CarpoolRequestDto? by mutableStateOf(null)
        private set

    var selectedRide: CarpoolRideDto? by mutableStateOf(null)
        private set

    /**
     * This is a plain field, not observable state. openRide sets it together with
     * selectedRideAutoRate before it changes selectedRide.
     */
    var selectedRideSource: String = "list"
        private set

    var selectedRideAutoRate: Boolean = false
        private set

    /**
     * These fields remember a deep-link target until tryOpenDeepLinkRide opens it. deepLinkHandled
     * prevents a second open on later feed loads.
     */
    private var deepLinkRideId: Long? = null
    private var deepLinkResponseId: Long? = null
    private var deepLinkRideSource: String = "list"
    private var deepLinkAutoRate: Boolean = false
    private var deepLinkHandled = false
    private var pendingOpenSection: Int? = null
    private var pendingResponsesTab: Int? = null
    /**
     * Set by the screen. It receives the ride, its source, the deep-link response id and the
     * auto-rate flag. If it is null when the link resolves, the link is still marked handled.
     */
    var onOpenRideById: ((CarpoolRideDto, String, Long?, Boolean) -> Unit)? = null

    fun openRequest(request: CarpoolRequestDto) {
        selectedRequest = request
    }

    fun dismissRequest() {
        selectedRequest = null
    }

    fun openRide(
        ride: CarpoolRideDto,
        source: String = "list",
        autoRate: Boolean = false,
    ) {
        // The source and auto-rate flag are written before selectedRide, so any recomposition
        // triggered by the new ride already sees them.
        selectedRideSource = source
        selectedRideAutoRate = autoRate
        selectedRide = ride
    }

    fun dismissRide() {
        selectedRide = null
    }

    fun closeRequest(
        requestId: Long,
        onError: (String) -> Unit,
        onClosed: () -> Unit,
    ) {
        // The cookie check runs on the caller's thread. A null or blank cookie reports the auth
        // error right away, and no request is sent.
        val cookie = resolveWebSessionCookie(authRepo)
        if (cookie.isNullOrBlank()) {
            onError(app().getString(R.string.carpool_auth_required))
            return
        }
        // The id is captured now, so the background request uses the value as it is at call time.
        val uid = currentUserId
        thread {
            try {
                CarpoolApi.closeRequest(cookie, requestId, uid)
                mainHandler.post {
                    reloadFromChild()
                    onClosed()
                }
            } catch (_: Throwable) {
                mainHandler.post {
                    onError(app().getString(R.string.carpool_close_request_error))
                }
            }
        }
    }

    fun getCurrentUserIdValue(): Long = currentUserId

    // ── Init / lifecycle ──────────────────────────────────────────────────────
    fun init(
        savedSection: Int,
        savedFeedTab: Int,
        forcedSection: Int?,
        forcedResponsesTab: Int?,
        openRideId: Long?,
        openResponseId: Long?,
        openSource: String,
        openAction: String,
    ) {
        // A missing profile or an id of 0 or below is stored as 0, which leaves the user-specific
        // loaders without a request.
        currentUserId = authRepo.getCurrentProfile()?.id?.takeIf { it > 0L } ?: 0L
        uiState = uiState.copy(currentUserId = currentUserId)

        // Forced values from the caller take priority. The responses tab has no saved value, so it
        // defaults to 0 (incoming).
        val section = forcedSection ?: savedSection
        val respTab = forcedResponsesTab ?: 0

        deepLinkRideId = openRideId
        deepLinkResponseId = openResponseId
        deepLinkRideSource = openSource
        // Only the exact action "rate_driver" turns on auto-rate.
        deepLinkAutoRate = openAction == "rate_driver"

        // The state is written before loading, so loadResponses reads the chosen responses tab.
        // The section is set through copy rather than setSection, which is why the section's data
        // is loaded explicitly below.
        uiState = uiState.copy(section = section, feedTab = savedFeedTab, responsesTab = respTab)

        loadFeed()
        loadPendingBadge()
        if (section == 1) loadResponses()
        if (section == 2) loadMyItems()
    }

    fun onResume(
        forcedSection: Int?,
        forcedResponsesTab: Int?,
        newRideId: Long?,
        newResponseId: Long?,
        newSource: String,
        newAction: String,
    ) {
        // A new ride id resets deepLinkHandled and switches to the feed section, so the loadFeed
        // below can open that ride. In that case any forced section and tab are ignored.
        val rideIdChanged = newRideId != null
        if (rideIdChanged) {
            deepLinkRideId = newRideId
            deepLinkResponseId = newResponseId
            deepLinkRideSource = newSource
            deepLinkAutoRate = newAction == "rate_driver"
            deepLinkHandled = false
            setSection(0)
        } else {
            // The tab is set before the section, so a forced switch to section 1 fetches the
            // forced tab.
            if (forcedResponsesTab != null) setResponsesTab(forcedResponsesTab)
            if (forcedSection != null) setSection(forcedSection)
        }

        // The feed and badge always reload on resume. Section data reloads only for the section
        // now shown.
        loadFeed()
        loadPendingBadge()
        if (uiState.section == 1) loadResponses()
        if (uiState.section == 2) loadMyItems()
    }

    /**
     * Reloads after a change made elsewhere, including a successful closeRequest. The user's own
     * rides and requests are not refreshed here.
     */
    fun reloadFromChild() {
        loadFeed()
        if (uiState.section == 1) loadResponses()
        loadPendingBadge()
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    fun setSection(section: Int) {
        uiState = uiState.copy(section = section)
        if (section == 1) loadResponses()
        if (section == 2) loadMyItems()
    }

    fun setFeedTab(tab: Int) {
        uiState = uiState.copy(feedTab = tab)
    }

    fun setResponsesTab(tab: Int) {
        uiState = uiState.copy(responsesTab = tab)
        if (uiState.section == 1) loadResponses()
    }

    fun setMyTab(tab: Int) {
        uiState = uiState.copy(myTab = tab)
        if (uiState.section == 2) loadMyItems()
    }

    /**
     * The state is copied only when the day actually changes.
     */
    fun setRideDay(day: Int) { if (uiState.rideDay != day) uiState = uiState.copy(rideDay = day) }

    fun setRequestDay(day: Int) { if (uiState.requestDay != day) uiState = uiState.copy(requestDay = day) }

    // ── Data loading ──────────────────────────────────────────────────────────
    fun loadFeed() {
        // The cookie is passed as it is, even when null or blank. With no signed-in user, the feed
        // is fetched with a null user id.
        val cookie = resolveWebSessionCookie(authRepo)
        val uid = currentUserId.takeIf { it > 0L }
        thread {
            runCatching { CarpoolApi.fetchFeed(cookie, uid) }
                .onSuccess { feed ->
                    mainHandler.post {
                        // Success clears the loading flag, then tries the pending deep link
                        // against the new feed.
                        uiState = uiState.copy(isLoading = false, feed = feed)
                        tryOpenDeepLinkRide(feed)
                    }
                }
                .onFailure {
                    mainHandler.post {
                        // A failed load shows an empty feed with four empty lists. errorMessage is
                        // not set.
                        uiState = uiState.copy(
                            isLoading = false,
                            feed = CarpoolFeedDto(emptyList(), emptyList(), emptyList(), emptyList()),
                        )
                    }
                }
        }
    }

    fun loadPendingBadge() {
        if (currentUserId <= 0L) {
            uiState = uiState.copy(pendingBadge = 0)
            return
        }
        val cookie = resolveWebSessionCookie(authRepo)
        thread {
            val count = runCatching {
                // Only this call's counters are used, and its items are ignored. A failure and a
                // negative count both produce 0.
                CarpoolApi.fetchIncomingResponses(cookie, currentUserId, 1, 0)
                    .counters.pending
            }.getOrDefault(0).coerceAtLeast(0)
            mainHandler.post { uiState = uiState.copy(pendingBadge = count) }
        }
    }

    fun loadResponses() {
        if (currentUserId <= 0L) {
            // When signed out, both lists and the counters are cleared, so nothing stale shows for
            // the previous user.
            uiState = uiState.copy(incomingResponses = emptyList(), outgoingResponses = emptyList(), responseCounters = null, isResponsesLoading = false)
            return
        }
        uiState = uiState.copy(isResponsesLoading = true)
        val cookie = resolveWebSessionCookie(authRepo)
        // The tab is captured before the request. The result goes into that tab's list even if the
        // user has switched tabs since then.
        val tab = uiState.responsesTab
        thread {
            runCatching {
                if (tab == 0) {
                    CarpoolApi.fetchIncomingResponses(cookie, currentUserId)
                } else {
                    CarpoolApi.fetchOutgoingResponses(cookie, currentUserId)
                }
            }.onSuccess { data ->
                mainHandler.post {
                    if (tab == 0) {
                        // Counters are applied only if the tab still matches. Loading clears only
                        // when the current tab is the one fetched. Example: incoming is fetched,
                        // the user switches to outgoing (loading true), then incoming returns.
                        // Since responsesTab is 1, not 0, the spinner stays for the newer request.
                        // Incoming counters also refresh the badge.
                        uiState = uiState.copy(
                            incomingResponses = data.items,
                            responseCounters = if (uiState.responsesTab == tab) data.counters else uiState.responseCounters,
                            pendingBadge = data.counters.pending,
                            isResponsesLoading = uiState.isResponsesLoading && uiState.responsesTab != tab,
                        )
                    } else {
                        uiState = uiState.copy(
                            outgoingResponses = data.items,
                            responseCounters = if (uiState.responsesTab == tab) data.counters else uiState.responseCounters,
                            isResponsesLoading = uiState.isResponsesLoading && uiState.responsesTab != tab,
                        )
                    }
                }
            }.onFailure {
                mainHandler.post {
                    // A failure empties only the list of the fetched tab and keeps the other one.
                    uiState = uiState.copy(
                        isResponsesLoading = uiState.isResponsesLoading && uiState.responsesTab != tab,
                        incomingResponses = if (tab == 0) emptyList() else uiState.incomingResponses,
                        outgoingResponses = if (tab == 1) emptyList() else uiState.outgoingResponses,
                    )
                }
            }
        }
    }

    /** Основное действие в карточке отклика (accept / complete / cancel). */
    fun handleResponsePrimary(
        responseId: Long,
        status: String,
        isIncoming: Boolean,
        onError: (String) -> Unit,
    ) {
        // The status is trimmed and lowercased, so " Pending " matches "pending".
        val normalizedStatus = status.trim().lowercase()
        val cookie = resolveWebSessionCookie(authRepo)
        val uid = currentUserId

        // Picks one API call from role and status: incoming pending accepts, incoming accepted
        // completes, outgoing pending cancels. Any other pair returns with no request and no error
        // callback.
        val action: () -> Unit = when {
            isIncoming && normalizedStatus == "pending" ->
                { { CarpoolApi.decideRideResponse(cookie, responseId, "accept", uid) } }
            isIncoming && normalizedStatus == "accepted" ->
                { { CarpoolApi.completeRideResponse(cookie, responseId, uid) } }
            !isIncoming && normalizedStatus == "pending" ->
                { { CarpoolApi.cancelRideResponse(cookie, responseId, uid) } }
            else -> return
        }

        thread {
            // After success, responses, feed and badge reload in that order on the main thread. A
            // failure is passed to CarpoolErrorMessage together with the action-error and
            // auth-required texts.
            runCatching { action() }
                .onSuccess {
                    mainHandler.post {
                        loadResponses()
                        loadFeed()
                        loadPendingBadge()
                    }
                }
                .onFailure { error ->
                    mainHandler.post {
                        onError(CarpoolErrorMessage.toUserMessage(
                            error,
                            app().getString(R.string.carpool_responses_action_error),
                            app().getString(R.string.carpool_auth_required),
                        ))
                    }
                }
        }
    }

    /**
     * Rejecting uses the same decide endpoint as accepting, with the "reject" decision. The status
     * is not checked here.
     */
    fun handleResponseReject(responseId: Long, onError: (String) -> Unit) {
        val cookie = resolveWebSessionCookie(authRepo)
        thread {
            runCatching { CarpoolApi.decideRideResponse(cookie, responseId, "reject", currentUserId) }
                .onSuccess {
                    mainHandler.post {
                        loadResponses()
                        loadFeed()
                        loadPendingBadge()
                    }
                }
                .onFailure { error ->
                    mainHandler.post {
                        onError(CarpoolErrorMessage.toUserMessage(
                            error,
                            app().getString(R.string.carpool_responses_action_error),
                            app().getString(R.string.carpool_auth_required),
                        ))
                    }
                }
        }
    }

    /**
     * Sends the rating and the optional comment as a review for the given response. The rating is
     * passed on without a range check.
     */
    fun handleResponseRate(
        responseId: Long,
        rating: Int,
        comment: String?,
        onError: (String) -> Unit,
    ) {
        val cookie = resolveWebSessionCookie(authRepo)
        thread {
            runCatching {
                CarpoolApi.createRideReview(cookie, responseId, rating, comment, currentUserId)
            }
                .onSuccess {
                    mainHandler.post {
                        loadResponses()
                        loadFeed()
                        loadPendingBadge()
                    }
                }
                .onFailure { error ->
                    mainHandler.post {
                        onError(CarpoolErrorMessage.toUserMessage(
                            error,
                            app().getString(R.string.carpool_review_send_error),
                            app().getString(R.string.carpool_auth_required),
                        ))
                    }
                }
        }
    }

    /**
     * Same pattern as loadResponses. When signed out, both lists are cleared and no request is
     * made.
     */
    fun loadMyItems() {
        if (currentUserId <= 0L) {
            uiState = uiState.copy(myRides = emptyList(), myRequests = emptyList(), isMyLoading = false)
            return
        }
        uiState = uiState.copy(isMyLoading = true)
        val cookie = resolveWebSessionCookie(authRepo)
        // The captured tab picks both the call and the target list. isMyLoading clears only if
        // myTab still equals that tab.
        val tab = uiState.myTab
        thread {
            if (tab == 0) {
                runCatching { CarpoolApi.fetchMyRides(cookie, currentUserId) }
                    .onSuccess { data ->
                        mainHandler.post { uiState = uiState.copy(myRides = data.items, isMyLoading = uiState.isMyLoading && uiState.myTab != tab) }
                    }
                    .onFailure {
                        mainHandler.post { uiState = uiState.copy(isMyLoading = uiState.isMyLoading && uiState.myTab != tab, myRides = emptyList()) }
                    }
            } else {
                runCatching { CarpoolApi.fetchMyRequests(cookie, currentUserId) }
                    .onSuccess { data ->
                        mainHandler.post { uiState = uiState.copy(myRequests = data.items, isMyLoading = uiState.isMyLoading && uiState.myTab != tab) }
                    }
                    .onFailure {
                        mainHandler.post { uiState = uiState.copy(isMyLoading = uiState.isMyLoading && uiState.myTab != tab, myRequests = emptyList()) }
                    }
            }
        }
    }

    // ── Deep link ─────────────────────────────────────────────────────────────
    private fun tryOpenDeepLinkRide(feed: CarpoolFeedDto) {
        // Stops if a previous load already handled the link or if no ride id is pending.
        if (deepLinkHandled) return
        val targetRideId = deepLinkRideId ?: return
        // First looks through today's and tomorrow's rides of the loaded feed, so no extra request
        // is needed when the ride is there.
        val all = feed.ridesToday + feed.ridesTomorrow
        val ride = all.find { it.id == targetRideId }
        if (ride != null) {
            onOpenRideById?.invoke(ride, deepLinkRideSource, deepLinkResponseId, deepLinkAutoRate)
            deepLinkHandled = true
            deepLinkRideId = null
            return
        }
        // If the ride is not in the feed, it is fetched by id. The link is marked handled whether
        // the fetch succeeds or fails, so a failed fetch is not retried on later feed loads.
        val cookie = resolveWebSessionCookie(authRepo)
        thread {
            val result = runCatching { CarpoolApi.fetchRideById(cookie, targetRideId, currentUserId) }
            mainHandler.post {
                result.onSuccess { ride ->
                    onOpenRideById?.invoke(ride, deepLinkRideSource, deepLinkResponseId, deepLinkAutoRate)
                }
                deepLinkHandled = true
                deepLinkRideId = null
            }
        }
    }

    /**
     * Gives access to string resources for the error callbacks.
     */
    private fun app(): Application = getApplication()
}
