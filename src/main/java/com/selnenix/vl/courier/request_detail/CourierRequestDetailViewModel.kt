/*
 * Drives the courier request detail screen: it loads a request on a background thread, turns it
 * into a Content state with a status ticker, a dated timeline and optional route and volunteer
 * parts, publishes that through uiState, and sends one-shot messages through the events channel.
 * Either API flag makes the screen read-only and turns off order-call binding, while the planned
 * flag alone turns on the route map, its distance summary and volunteering. The isLoading flag
 * keeps only one load running at a time, and cancel, review and volunteer actions each rebuild the
 * Content or patch it with copy.
 */
package com.selnenix.vl.courier.request_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierRequestDetailDto
import com.selnenix.vl.CourierRequestOfferMetaDto
import com.selnenix.vl.CourierRouteMapHtml
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.R
import com.selnenix.vl.ordercall.OrderCallController
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The three Boolean flags are fixed for the life of the ViewModel and are read on every state
 * build, so the screen cannot change mode without a new instance.
 */
internal class CourierRequestDetailViewModel(
    application: Application,
    val userId: Int,
    val requestId: Int,
    internal val useCourierJobApi: Boolean,
    internal val useCourierPlannedApi: Boolean,
    private val allowOfferFallback: Boolean,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierRequestDetailUiState>(CourierRequestDetailUiState.Loading)
    val uiState: StateFlow<CourierRequestDetailUiState> = _uiState

    /**
     * A buffered channel lets send return without waiting for a collector until the buffer fills,
     * and receiveAsFlow hands each event to one collector once, so a toast or dialog request is
     * not replayed after a configuration change.
     */
    private val _events = Channel<DetailEvent>(Channel.BUFFERED)
    val events: Flow<DetailEvent> = _events.receiveAsFlow()

    val orderCall = OrderCallController(application, viewModelScope)
    /**
     * Holds the last "id:status" key that was bound, so repeated polls of an unchanged request do
     * not bind the call controller again.
     */
    private var orderCallBoundStatus: String? = null
    private var isLoading = false
    /**
     * Remembers which request already had its rating dialog opened automatically, so each poll
     * that still reports a pending review does not open it again.
     */
    private var ratingDialogShownForRequestId: Int? = null

    /**
     * The first load starts as soon as the ViewModel is created, so uiState leaves Loading without
     * any call from the screen.
     */
    init { load(false) }

    fun refresh() {
        (_uiState.value as? CourierRequestDetailUiState.Content)?.let {
            _uiState.value = it.copy(isRefreshing = true)
        }
        load(triggeredByUser = true)
    }

    fun onResume() = orderCall.onResume()
    fun onPause() = orderCall.onPause()
    fun startOrderCall() = orderCall.startCall()
    fun pollDelivery() = load(triggeredByUser = false)

    private fun syncOrderCall(item: CourierRequestDetailDto) {
        if (useCourierJobApi || useCourierPlannedApi) return
        // The status is trimmed and lowercased, so request 42 with " Delivered" and with
        // "delivered" gives the same key "42:delivered" and binds only once.
        val key = "${item.id}:${item.status.trim().lowercase()}"
        if (orderCallBoundStatus == key) return
        orderCallBoundStatus = key
        orderCall.bind(OrderCallRef.CourierRequest(item.id))
    }

    private fun load(triggeredByUser: Boolean) {
        // A call made while a load is running is dropped, not queued, so polling and
        // pull-to-refresh cannot overlap.
        if (isLoading) return
        isLoading = true

        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { loadDetailWithReview() } }
            // The flag is cleared before the result is handled, so a load started by submitReview
            // or a poll right after this point is not blocked.
            isLoading = false

            result.onSuccess { (item, review, volunteerError) ->
                val hasReviewState = item.customerReview != null ||
                    item.status.trim().lowercase() != "delivered" ||
                    review != null ||
                    volunteerError != null
                _uiState.value = buildContent(item, review?.pendingReviewRequestId, hasReviewState)
                
                syncOrderCall(item)
                
                // The dialog opens automatically only when the pending review belongs to this same
                // request id, and only the first time that id is seen.
                if (review?.pendingReviewRequestId == item.id && ratingDialogShownForRequestId != item.id) {
                    ratingDialogShownForRequestId = item.id
                    _events.send(DetailEvent.AutoShowReview)
                }
            }

            result.onFailure { error ->
                if (allowOfferFallback && !useCourierPlannedApi && error is CourierMobileApiHttpException && error.code == 404) {
                    _events.send(DetailEvent.FallbackToOffer)
                    return@launch
                }
                val current = _uiState.value
                // When content is already visible, a failed reload keeps it on screen and shows a
                // toast; only a failure before any content replaces the screen with Error.
                if (current is CourierRequestDetailUiState.Content) {
                    _uiState.value = current.copy(isRefreshing = false)
                    _events.send(DetailEvent.Toast(CourierErrorUi.message(getApplication(), error)))
                } else {
                    _uiState.value = CourierRequestDetailUiState.Error(CourierErrorUi.message(getApplication(), error))
                }
            }
        }
    }

    /**
     * Every field of the Content is derived here from the request alone, so cancelRequest and load
     * get the same layout from the same data.
     */
    private fun buildContent(item: CourierRequestDetailDto, reviewReqId: Int?, reviewState: Boolean): CourierRequestDetailUiState.Content {
        val zone = CourierRequestDetailFormat.resolveServiceCityZone(item)
        val status = item.status.trim().lowercase()
        val ticker = buildTickerState(item, status, zone)
        val timeline = buildTimeline(item, zone)
        // The cancel button is shown only in the plain request mode and only while the status is
        // exactly "accepted".
        val showProposeRetry = !useCourierJobApi && !useCourierPlannedApi && status == "accepted"
        val routeInfo = buildInitialRouteState(item)
        val volunteer = if (useCourierPlannedApi) VolunteerUi(item.myVolunteerStatus == "active") else null

        val content = CourierRequestDetailUiState.Content(
            item = item,
            zoneId = zone,
            tickerState = ticker,
            timeline = timeline,
            pendingReviewResolved = reviewState,
            pendingReviewRequestId = reviewReqId,
            showCancelButton = showProposeRetry,
            isReadOnly = useCourierJobApi || useCourierPlannedApi,
            routeInfo = routeInfo,
            volunteer = volunteer,
        )
        // The summary fetch is started here but finishes later and patches whatever Content is
        // current at that point, replacing the loading text set by buildInitialRouteState.
        maybeLoadRouteSummary(item)
        return content
    }

    /**
     * One timeline row before formatting; sequence keeps the order in which rows were added, so
     * rows with equal or missing times keep a stable order.
     */
    internal data class TimelineRow(val createdAt: String?, val sortAtMs: Long?, val sequence: Int, val title: String, val note: String?)

    private fun buildTimeline(item: CourierRequestDetailDto, zone: ZoneId): List<CourierTimelineEntry> {
        val app = getApplication<Application>()
        val rows = ArrayList<TimelineRow>()
        var seq = 0

        item.events.forEach {
            val actor = CourierRequestDetailFormat.shortenPersonName(it.actorName) ?: app.getString(R.string.courier_request_actor_system)
            val label = CourierStatusUi.requestLabel(app, it.toStatus)
            rows.add(TimelineRow(it.createdAt, CourierRequestDetailFormat.parseToEpochMillis(it.createdAt, zone), seq++, "$label • $actor", CourierRequestDetailFormat.cleanDisplayText(it.note)))
        }

        item.offers.forEach {
            // Offers whose status has no label are left out of the timeline entirely.
            val title = buildOfferTitle(it) ?: return@forEach
            val at = offerMomentRaw(it)
            rows.add(TimelineRow(at, CourierRequestDetailFormat.parseToEpochMillis(at, zone), seq++, title, null))
        }

        /**
         * Rows with the same title and raw timestamp are kept once, the first one added winning,
         * so an event and an offer that produce the same text at the same moment show a single
         * row.
         */
        val deduped = rows.distinctBy { "${it.title}|${it.createdAt.orEmpty()}" }
        /**
         * Rows whose time cannot be parsed get Long.MAX_VALUE and so sort after all dated rows, in
         * the order they were added.
         */
        val sorted = deduped.sortedWith(compareBy<TimelineRow> { it.sortAtMs ?: Long.MAX_VALUE }.thenBy { it.sequence })

        var lastDate: String? = null
        return sorted.mapIndexed { i, it ->
            val dateLabel = CourierRequestDetailFormat.dateHeaderLabel(it.createdAt, zone)
            // A date header is attached only to the first row of each new day, e.g. three rows on
            // one day then one on the next give headers on the first and the fourth; undated rows
            // never get one and do not reset lastDate.
            val header = if (dateLabel != null && dateLabel != lastDate) dateLabel.also { lastDate = it } else null
            CourierTimelineEntry(it.title, it.note, CourierRequestDetailFormat.timeOnly(it.createdAt, zone), header, i == sorted.lastIndex)
        }
    }

    private fun buildOfferTitle(offer: CourierRequestOfferMetaDto): String? {
        val app = getApplication<Application>()
        val status = offer.status.trim().lowercase()
        val label = when (status) {
            "accepted" -> app.getString(R.string.courier_request_offer_event_accepted)
            "expired" -> app.getString(R.string.courier_request_offer_event_expired)
            "viewed" -> app.getString(R.string.courier_request_offer_event_viewed)
            "sent" -> app.getString(R.string.courier_request_offer_event_sent)
            "taken_by_other" -> app.getString(R.string.courier_request_offer_event_taken_by_other)
            "declined" -> app.getString(R.string.courier_request_offer_event_declined)
            else -> null
        } ?: return null
        val actor = CourierRequestDetailFormat.shortenPersonName(offer.courierName) ?: app.getString(R.string.courier_request_actor_system)
        return "$label • $actor"
    }

    /**
     * Picks the timestamp that matches the offer's current status and falls back to sentAt when
     * that timestamp is missing; statuses such as "sent" or "taken_by_other" always use sentAt.
     */
    private fun offerMomentRaw(offer: CourierRequestOfferMetaDto) = when (offer.status.trim().lowercase()) {
        "accepted" -> offer.acceptedAt ?: offer.sentAt
        "expired" -> offer.expiredAt ?: offer.sentAt
        "viewed" -> offer.viewedAt ?: offer.sentAt
        "declined" -> offer.declinedAt ?: offer.sentAt
        else -> offer.sentAt
    }

    private fun offerMomentMillis(offer: CourierRequestOfferMetaDto?, zone: ZoneId) = offer?.let { CourierRequestDetailFormat.parseToEpochMillis(offerMomentRaw(it), zone) }

    /**
     * The checks run in priority order: a named accepted courier wins, then any active or finished
     * status shows a fixed text, and only a "broadcasted" request goes on to look at its offers.
     */
    private fun buildTickerState(item: CourierRequestDetailDto, status: String, zone: ZoneId): CourierTickerState {
        val app = getApplication<Application>()
        val courierName = CourierRequestDetailFormat.shortenPersonName(item.acceptedCourier?.fullName)
        if (!courierName.isNullOrBlank()) return CourierTickerState.Found(courierName)
        if (status in setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered")) return CourierTickerState.Static(app.getString(R.string.courier_request_courier_assigned))
        if (status == "canceled") return CourierTickerState.Static(app.getString(R.string.courier_request_courier_waiting))
        if (status != "broadcasted") return CourierTickerState.Static(app.getString(R.string.courier_request_courier_waiting))

        // The newest offer is chosen by its status timestamp, and offers whose time cannot be
        // parsed rank lowest.
        val latestOffer = item.offers.maxByOrNull { offerMomentMillis(it, zone) ?: Long.MIN_VALUE }
        val offerStatus = latestOffer?.status?.trim()?.lowercase().orEmpty()
        val nowMs = System.currentTimeMillis()

        if (offerStatus == "sent" || offerStatus == "viewed") {
            val expiredAt = CourierRequestDetailFormat.parseToEpochMillis(latestOffer?.expiredAt, zone)
            // The countdown is shown only while the offer's expiry is still in the future; an
            // expiry already in the past falls through to the searching state.
            if (expiredAt != null && expiredAt > nowMs) return CourierTickerState.WaitingOffer(expiredAt)
        }

        if (offerStatus == "expired" || offerStatus == "taken_by_other" || offerStatus == "declined") {
            return CourierTickerState.Static(app.getString(R.string.courier_request_courier_retry_search))
        }

        val searchStartedAt = resolveSearchStartedAtMillis(item, zone)
        // If no search start can be found, the current time is used, so the search timer starts
        // from zero.
        return CourierTickerState.Searching(searchStartedAt ?: nowMs)
    }

    /**
     * Tries three sources in order: the last "broadcasted" event in the list, then the offer with
     * the latest sentAt, then the request's own creation time; the first one that parses wins.
     */
    private fun resolveSearchStartedAtMillis(item: CourierRequestDetailDto, zone: ZoneId): Long? {
        item.events.asReversed().firstOrNull { it.toStatus.trim().lowercase() == "broadcasted" }?.let { evt ->
            evt.createdAt?.let { CourierRequestDetailFormat.parseToEpochMillis(it, zone) }?.let { return it }
        }
        item.offers.maxByOrNull { CourierRequestDetailFormat.parseToEpochMillis(it.sentAt, zone) ?: Long.MIN_VALUE }?.let { offer ->
            offer.sentAt?.let { CourierRequestDetailFormat.parseToEpochMillis(it, zone) }?.let { return it }
        }
        return CourierRequestDetailFormat.parseToEpochMillis(item.createdAt, zone)
    }

    private fun buildInitialRouteState(item: CourierRequestDetailDto): RouteInfoState {
        if (!useCourierPlannedApi) return RouteInfoState.Hidden
        val oLat = item.pickupPoint?.lat
        val oLng = item.pickupPoint?.lng
        val dLat = item.deliveryLat
        val dLng = item.deliveryLng

        // Both points must pass the range check, otherwise no map is shown and
        // maybeLoadRouteSummary makes the same check and skips the fetch.
        if (!hasValidCoordinatePair(oLat, oLng) || !hasValidCoordinatePair(dLat, dLng)) return RouteInfoState.Hidden
        
        val mapHtml = CourierRouteMapHtml.build(
            fromLat = oLat,
            fromLng = oLng,
            toLat = dLat!!,
            toLng = dLng!!,
            deliveryAddress = item.deliveryAddress,
            courierType = item.requiredCourierType,
            compact = true,
        )
        return RouteInfoState.Visible(mapHtml, getApplication<Application>().getString(R.string.courier_request_route_loading))
    }

    private fun maybeLoadRouteSummary(item: CourierRequestDetailDto) {
        if (!useCourierPlannedApi) return
        val oLat = item.pickupPoint?.lat
        val oLng = item.pickupPoint?.lng
        val dLat = item.deliveryLat
        val dLng = item.deliveryLng

        if (!hasValidCoordinatePair(oLat, oLng) || !hasValidCoordinatePair(dLat, dLng)) return

        viewModelScope.launch {
            val summary = withContext(Dispatchers.IO) {
                // Any failure of the fetch, including a network error or a missing route, becomes
                // null and shows the "unavailable" text instead of an error.
                runCatching { fetchRouteSummary(routeProfile(item.requiredCourierType), oLat!!, oLng!!, dLat!!, dLng!!) }.getOrNull()
            }
            val status = if (summary == null) getApplication<Application>().getString(R.string.courier_request_route_unavailable) else getApplication<Application>().getString(R.string.courier_request_route_info, formatRouteDistance(summary.distanceMeters), formatRouteDuration(summary.durationSeconds))
            (_uiState.value as? CourierRequestDetailUiState.Content)?.let {
                if (it.routeInfo is RouteInfoState.Visible) {
                    // The summary is written only if the route is still Visible at that moment; a
                    // state that has changed to Error or Hidden in the meantime is left alone.
                    _uiState.value = it.copy(routeInfo = (it.routeInfo as RouteInfoState.Visible).copy(summary = status))
                }
            }
        }
    }

    // Maps a courier type to a routing profile of the route service.
    internal fun routeProfile(courierType: String?) = when (courierType?.trim()?.lowercase()) {
        "foot", "walking", "pedestrian" -> "foot"
        "bike", "bicycle", "cycling" -> "bike"
        "car", "auto", "driving" -> "driving"
        else -> "driving"
    }

    /**
     * Rejects null, NaN and infinite values and anything outside the valid ranges, e.g. a latitude
     * of 91.0 or a longitude of -180.5.
     */
    private fun hasValidCoordinatePair(lat: Double?, lng: Double?) = lat != null && lng != null && lat.isFinite() && lng.isFinite() && lat.absoluteValue <= 90.0 && lng.absoluteValue <= 180.0

    private fun formatRouteDistance(meters: Double): String {
        val app = getApplication<Application>()
        // A missing distance reaches here as NaN from optDouble and is shown as "-".
        if (!meters.isFinite() || meters < 0) return "-"
        return if (meters < 1000.0) {
            app.getString(R.string.courier_route_distance_m, meters.roundToInt())
        } else {
            val km = meters / 1000.0
            // Distances under 10 km keep one decimal and larger ones are rounded, e.g. 2500 m
            // gives "2.5" and 12345 m gives 12.
            if (km >= 10) app.getString(R.string.courier_route_distance_km_round, km.roundToInt())
            else app.getString(R.string.courier_route_distance_km, String.format(Locale.US, "%.1f", km))
        }
    }

    private fun formatRouteDuration(seconds: Double): String {
        val app = getApplication<Application>()
        if (!seconds.isFinite() || seconds < 0) return "-"
        // Minutes are rounded and raised to at least 1, e.g. 20 s gives 1 min and 3725 s gives 62
        // min, which the branch below shows as 1 h 2 min.
        val min = seconds.div(60.0).roundToInt().coerceAtLeast(1)
        return when {
            min < 60 -> app.getString(R.string.courier_route_duration_min, min)
            else -> {
                val h = min / 60
                val m = min % 60
                if (m > 0) app.getString(R.string.courier_route_duration_hour_min, h, m)
                else app.getString(R.string.courier_route_duration_hour, h)
            }
        }
    }

    internal data class RouteSummary(val distanceMeters: Double, val durationSeconds: Double)

    internal fun fetchRouteSummary(profile: String, fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): RouteSummary {
        /**
         * The route service takes coordinates as longitude then latitude, so each pair is written
         * in that order; overview=false asks only for distance and duration, not the path
         * geometry.
         */
        val url = URL("https://router.project-osrm.org/route/v1/$profile/$fromLng,$fromLat;$toLng,$toLat?overview=false")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
        }
        try {
            // HttpURLConnection throws an IOException when reading the body of an error status, so
            // an HTTP failure ends up as an exception and not as a parsed body.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // An empty or missing routes array throws IllegalStateException; missing distance or
            // duration fields come back as NaN and are shown as "-".
            val first = root.optJSONArray("routes")?.optJSONObject(0) ?: error("Route not found")
            return RouteSummary(first.optDouble("distance"), first.optDouble("duration"))
        } finally {
            conn.disconnect()
        }
    }

    fun toggleVolunteer() {
        val current = _uiState.value as? CourierRequestDetailUiState.Content ?: return
        val volunteer = current.volunteer ?: return
        // A second tap while a toggle is running is ignored, so only one request is in flight.
        if (volunteer.isUpdating) return
        _uiState.value = current.copy(volunteer = volunteer.copy(isUpdating = true))
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { toggleVolunteerResult(volunteer) }
            result.onSuccess { updated ->
                val c = (_uiState.value as? CourierRequestDetailUiState.Content) ?: current
                _uiState.value = c.copy(item = updated, volunteer = VolunteerUi(updated.myVolunteerStatus == "active"))
                _events.send(DetailEvent.Toast(if (updated.myVolunteerStatus == "active") getApplication<Application>().getString(R.string.courier_planned_volunteer_sent) else getApplication<Application>().getString(R.string.courier_planned_volunteer_withdrawn)))
            }
            result.onFailure { error ->
                (_uiState.value as? CourierRequestDetailUiState.Content)?.let {
                    _uiState.value = it.copy(volunteer = it.volunteer?.copy(isUpdating = false))
                }
                // A 404 gets its own message, and any other error goes through the shared error
                // text.
                val msg = if (error is CourierMobileApiHttpException && error.code == 404) getApplication<Application>().getString(R.string.courier_planned_volunteer_unavailable) else CourierErrorUi.message(getApplication(), error)
                _events.send(DetailEvent.Toast(msg))
            }
        }
    }

    fun cancelRequest() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { cancelRequestResult() }
            result.onSuccess { updated ->
                _uiState.value = buildContent(updated, null, true)
            }
            result.onFailure { _events.send(DetailEvent.Toast(CourierErrorUi.message(getApplication(), it))) }
        }
    }

    fun submitReview(rating: Int, comment: String?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { submitReviewResult(rating, comment) }
            result.onSuccess {
                // Marking the request as already shown stops the reload below from opening the
                // rating dialog again.
                ratingDialogShownForRequestId = requestId
                onResult(true)
                _events.send(DetailEvent.Toast(getApplication<Application>().getString(R.string.courier_review_sent)))
                load(false)
            }
            result.onFailure {
                // A 400 whose body contains "already exists" (case ignored) is treated as success:
                // the dialog is closed and the screen reloaded without an error toast.
                val already = it is CourierMobileApiHttpException && it.code == 400 && it.responseBody.contains("already exists", true)
                if (already) {
                    onResult(true)
                    load(false)
                } else {
                    onResult(false)
                    _events.send(DetailEvent.Toast(CourierErrorUi.message(getApplication(), it)))
                }
            }
        }
    }

    /**
     * One-shot signals for the screen: a toast text, a request to open the rating dialog, and a
     * request to switch to the offer view.
     */
    sealed interface DetailEvent {
        data class Toast(val message: String) : DetailEvent
        data object AutoShowReview : DetailEvent
        data object FallbackToOffer : DetailEvent
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
        private val useCourierJobApi: Boolean,
        private val useCourierPlannedApi: Boolean,
        private val allowOfferFallback: Boolean,
    ) : ViewModelProvider.Factory {
        /**
         * The requested modelClass is not checked, so this factory always builds this ViewModel
         * whatever class is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CourierRequestDetailViewModel(
                application,
                userId,
                requestId,
                useCourierJobApi,
                useCourierPlannedApi,
                allowOfferFallback,
            ) as T
        }
    }
}
