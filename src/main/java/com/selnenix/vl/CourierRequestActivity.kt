/*
 * Shows one courier delivery request: it reads the user ID, the request ID and an endpoint mode
 * from the intent, fetches the request on a background thread, and fills in status, price,
 * addresses, times, courier, review, cancel reason and an event timeline. Every load goes through
 * loadRequest, which lets only one fetch run at a time through isLoading and passes the result to
 * renderRequest on the UI thread. renderRequest also derives a courier ticker state, and a
 * main-thread runnable redraws it once per second while the activity is started. In planned mode a
 * WebView map and a distance and duration summary are added, and a request key drops stale summary
 * responses. The review and cancel flows call the API and then reload or re-render from the
 * returned request.
 */
package com.selnenix.vl

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * All fields below are read and written on the main thread only; background threads hand their
 * results back through runOnUiThread before touching them.
 */
class CourierRequestActivity : AppCompatActivity() {

    private lateinit var contentScroll: ScrollView
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var retryButton: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var titleText: TextView
    private lateinit var priceText: TextView
    private lateinit var statusChip: TextView
    private lateinit var pointText: TextView
    private lateinit var pointAddressText: TextView
    private lateinit var summaryText: TextView
    private lateinit var addressText: TextView
    private lateinit var scheduleText: TextView
    private lateinit var deadlineText: TextView
    private lateinit var courierText: TextView
    private lateinit var courierPhoneText: TextView
    private lateinit var commentText: TextView
    private lateinit var contactText: TextView
    private lateinit var createdAtText: TextView
    private lateinit var cancelReasonText: TextView
    private lateinit var routeCard: LinearLayout
    private lateinit var routeInfoText: TextView
    private lateinit var routeMap: WebView
    private lateinit var reviewPlaceholderText: TextView
    private lateinit var reviewStarsText: TextView
    private lateinit var reviewBodyText: TextView
    private lateinit var eventsContainer: LinearLayout
    private lateinit var cancelButton: Button
    private lateinit var reviewButton: Button

    /**
     * userId and requestId stay at 0 when the extras are missing or invalid, and onCreate returns
     * before any load when either is not positive, so the load paths only send positive IDs.
     */
    private var userId = 0
    private var requestId = 0
    /**
     * Both flags are read once in onCreate. In loadRequest the job endpoint wins when both are
     * set. Either flag hides the cancel and review actions, and only the planned flag shows the
     * route card.
     */
    private var useCourierJobApi = false
    private var useCourierPlannedApi = false
    /**
     * isLoading is true from the start of loadRequest until its UI-thread callback runs.
     * hasLoadedData becomes true on the first successful load and never goes back; it decides
     * between the full-screen overlay and the swipe spinner, and whether a failure replaces the
     * content with the error overlay.
     */
    private var isLoading = false
    private var hasLoadedData = false
    /**
     * The last rendered request. cancelRequest reads its fee values from it and falls back to 50
     * and 120 while it is still null.
     */
    private var currentRequestItem: CourierRequestDetailDto? = null
    /**
     * The request ID the server reports as waiting for a review. Each successful load overwrites
     * it, and it is cleared after a review is sent, when the server says a review already exists,
     * or when the request is not delivered. Dialog and button act only when it equals requestId.
     */
    private var pendingReviewRequestId: Int? = null
    /**
     * The request for which the rating dialog has already been opened, so the automatic opening
     * after a load happens at most once per request for this activity instance.
     */
    private var ratingDialogShownForRequestId: Int? = null
    /**
     * Timestamps without an offset are read in this zone, and it is also the fallback display
     * zone. The formatter accepts the space-separated form, which the ISO parsers reject.
     */
    private val serverZoneId: ZoneId = ZoneId.of("Europe/Moscow")
    private val serverDateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * courierTickerRunnable keeps the exact runnable that was posted, so stopCourierTicker can
     * remove it; at most one is posted at a time.
     */
    private var courierTickerState: CourierTickerState = CourierTickerState.None
    private val uiHandler = Handler(Looper.getMainLooper())
    private var courierTickerRunnable: Runnable? = null

    /** Город услуги (IANA) для дат со сервера; иначе Europe/Moscow. */
    private var serviceCityZoneId: ZoneId = serverZoneId
    /**
     * routeSummaryRequestKey names the latest route summary request, and responses carrying
     * another key are ignored. courierVisualStateKey names the category of the courier text last
     * shown, so the fade runs only when the category changes.
     */
    private var routeSummaryRequestKey: String? = null
    private var courierVisualStateKey: String? = null

    /**
     * Both values come straight from the first route in the response. optDouble gives NaN for a
     * missing field, and the formatters then show "-".
     */
    private data class RouteSummary(
        val distanceMeters: Double,
        val durationSeconds: Double
    )

    /**
     * sortAtMs is null when createdAt cannot be parsed. compareBy puts nulls before all numbers,
     * so such rows sort first. sequence keeps insertion order as the tie-breaker.
     */
    internal data class CourierTimelineRow(
        val createdAt: String?,
        val sortAtMs: Long?,
        val sequence: Int,
        val title: String,
        val note: String?
    )

    /**
     * Only Searching and WaitingOffer change every second and keep the ticker running. None is the
     * state before the first render and shows the plain searching text.
     */
    private sealed interface CourierTickerState {
        data object None : CourierTickerState
        data class Searching(val startedAtMs: Long) : CourierTickerState
        data class Static(val text: String) : CourierTickerState
        data class WaitingOffer(val expiresAtMs: Long) : CourierTickerState
        data class Found(val courierName: String) : CourierTickerState
    }

    /**
     * Binds views, reads the extras and wires the actions for the chosen mode. It then either
     * shows the bad-request state or starts the first load behind the overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_request)
        WindowInsetsHelper.applyToContentRoot(this)

        // The user ID extra, 0 when absent, is passed to CourierFlowSupport.resolveUserId together
        // with the activity.
        userId = CourierFlowSupport.resolveUserId(
            activity = this,
            explicitUserId = intent.getIntExtra(EXTRA_USER_ID, 0)
        )
        // A negative request ID becomes 0, so the single <= 0 check below catches it.
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        useCourierJobApi = intent.getBooleanExtra(EXTRA_USE_COURIER_JOB_API, false)
        useCourierPlannedApi = intent.getBooleanExtra(EXTRA_USE_COURIER_PLANNED_API, false)

        titleText = findViewById(R.id.courierRequestTitle)
        priceText = findViewById(R.id.courierRequestPriceValue)
        statusChip = findViewById(R.id.courierRequestStatus)
        pointText = findViewById(R.id.courierRequestPoint)
        pointAddressText = findViewById(R.id.courierRequestPointAddress)
        summaryText = findViewById(R.id.courierRequestSummary)
        addressText = findViewById(R.id.courierRequestAddress)
        scheduleText = findViewById(R.id.courierRequestSchedule)
        deadlineText = findViewById(R.id.courierRequestDeadline)
        courierText = findViewById(R.id.courierRequestCourier)
        courierPhoneText = findViewById(R.id.courierRequestCourierPhone)
        commentText = findViewById(R.id.courierRequestComment)
        contactText = findViewById(R.id.courierRequestContact)
        createdAtText = findViewById(R.id.courierRequestCreatedAt)
        cancelReasonText = findViewById(R.id.courierRequestCancelReason)
        reviewPlaceholderText = findViewById(R.id.courierRequestReviewPlaceholder)
        reviewStarsText = findViewById(R.id.courierRequestReviewStars)
        reviewBodyText = findViewById(R.id.courierRequestReviewText)
        eventsContainer = findViewById(R.id.courierRequestEventsContainer)
        contentScroll = findViewById(R.id.courierRequestScroll)
        loadingOverlay = findViewById(R.id.courierRequestLoadingOverlay)
        loadingText = findViewById(R.id.courierRequestLoadingText)
        retryButton = findViewById(R.id.courierRequestRetryBtn)
        swipeRefresh = findViewById(R.id.courierRequestSwipeRefresh)
        cancelButton = findViewById(R.id.courierRequestCancelBtn)
        reviewButton = findViewById(R.id.courierRequestReviewBtn)
        routeCard = findViewById(R.id.courierRequestRouteCard)
        routeMap = findViewById(R.id.courierRequestRouteMap)
        routeInfoText = findViewById(R.id.courierRequestRouteInfo)
        // The WebView gets JavaScript enabled here, before any render can load map HTML into it.
        configureRouteMap()

        titleText.text = getString(R.string.courier_request_title, requestId)
        priceText.text = getString(R.string.courier_request_price_unknown)

        findViewById<View>(R.id.courierRequestBack).setOnClickListener { finish() }
        // A swipe passes true, so the overlay never covers the content it refreshes. Retry passes
        // false, so while no data has loaded it shows the overlay spinner again.
        swipeRefresh.setOnRefreshListener { loadRequest(triggeredByUser = true) }
        retryButton.setOnClickListener { loadRequest(triggeredByUser = false) }

        // In job or planned mode no cancel or review listeners are attached, and renderRequest
        // hides both buttons again on every render.
        if (useCourierJobApi || useCourierPlannedApi) {
            cancelButton.visibility = View.GONE
            reviewButton.visibility = View.GONE
            reviewPlaceholderText.text = getString(R.string.courier_request_review_unavailable)
        } else {
            cancelButton.setOnClickListener { cancelRequest() }
            reviewButton.setOnClickListener { showReviewDialog() }
        }

        // With a missing ID the screen shows the bad-request text and no load starts. Disabling
        // swipe keeps loadRequest from ever being reached.
        if (userId <= 0 || requestId <= 0) {
            statusChip.text = getString(R.string.courier_bad_request)
            cancelButton.isEnabled = false
            swipeRefresh.isEnabled = false
            loadingOverlay.visibility = View.GONE
            contentScroll.visibility = View.VISIBLE
            stopCourierTicker()
            return
        }

        // The overlay shows at once. loadRequest would show it too, because no data has loaded and
        // the call is not user-triggered.
        setInitialLoadingVisible(true)
        loadRequest(triggeredByUser = false)
    }

    /**
     * The ticker runs only between onStart and onStop. Here it restarts for whatever state the
     * last render left.
     */
    override fun onStart() {
        super.onStart()
        scheduleCourierTicker()
    }

    /**
     * Removing the posted runnable stops the per-second redraws while the screen is not visible.
     */
    override fun onStop() {
        stopCourierTicker()
        super.onStop()
    }

    /**
     * Returns at once while a fetch is running. Otherwise it fetches on a background thread and
     * handles success, the offer fallback and errors on the UI thread.
     */
    private fun loadRequest(triggeredByUser: Boolean) {
        if (isLoading) {
            return
        }
        // On first launch (no data, not user-triggered) the overlay shows. A swipe, or any reload
        // after a success, only shows the swipe spinner.
        val shouldShowInitialLoader = !hasLoadedData && !triggeredByUser
        isLoading = true
        if (shouldShowInitialLoader) {
            setInitialLoadingVisible(true)
        } else if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }

        // Everything inside runCatching, including fetch errors, becomes a Result that the UI
        // thread unpacks.
        thread {
            val result = runCatching {
                val item = when {
                    useCourierJobApi -> CourierMobileApi.fetchJobById(userId, requestId)
                    useCourierPlannedApi -> CourierMobileApi.fetchPlannedRequestById(userId, requestId)
                    else -> CourierMobileApi.fetchRequestById(userId, requestId)
                }
                // Status values are trimmed and lowercased before comparing, so " Delivered "
                // counts as delivered.
                val normalizedStatus = item.status.trim().lowercase(Locale.ROOT)
                val isDelivered = normalizedStatus == "delivered"
                val hasReview = item.customerReview != null
                var pendingReviewError: Throwable? = null
                // The pending review is fetched only for plain requests that are delivered and
                // have no review. Its failure is kept apart, so it does not fail the whole load.
                val pendingReview = if (!useCourierJobApi && !useCourierPlannedApi && isDelivered && !hasReview) {
                    val pendingFetch = runCatching {
                        CourierMobileApi.fetchPendingReview(userId)
                    }
                    pendingReviewError = pendingFetch.exceptionOrNull()
                    pendingFetch.getOrNull()
                } else {
                    null
                }
                Triple(item, pendingReview, pendingReviewError)
            }
            // isLoading is cleared before the result is handled, so anything triggered from here
            // can start a new load.
            runOnUiThread {
                isLoading = false
                swipeRefresh.isRefreshing = false
                if (shouldShowInitialLoader) {
                    setInitialLoadingVisible(false)
                }
                // Destructures the Triple built on the background thread.
                result.onSuccess { (item, pendingReview, pendingReviewError) ->
                    hasLoadedData = true
                    // Overwritten on every success and becomes null when no pending review was
                    // fetched or the fetch failed.
                    pendingReviewRequestId = pendingReview?.pendingReviewRequestId
                    // Counts as false only when nothing was fetched, or when the fetch returned
                    // null without error, for a delivered request with no review. The review
                    // section then shows the unavailable text.
                    val pendingReviewKnown = item.customerReview != null ||
                        item.status.trim().lowercase(Locale.ROOT) != "delivered" ||
                        pendingReview != null ||
                        pendingReviewError != null
                    renderRequest(item, pendingReviewKnown)
                    // Opens the rating dialog automatically only when the pending review belongs
                    // to this request and the dialog has not been opened for it yet.
                    if (pendingReview != null &&
                        pendingReview.pendingReviewRequestId == item.id &&
                        ratingDialogShownForRequestId != item.id
                    ) {
                        showReviewDialog()
                    }
                }
                // Failure covers any exception thrown by the endpoint fetch.
                result.onFailure { error ->
                    val allowOfferFallback = intent.getBooleanExtra(EXTRA_ALLOW_OFFER_FALLBACK, false)
                    // An HTTP 404 outside planned mode, when the intent allows it, opens the offer
                    // screen for the same user and request and closes this one.
                    if (!useCourierPlannedApi &&
                        allowOfferFallback &&
                        error is CourierMobileApiHttpException &&
                        error.code == 404
                    ) {
                        startActivity(
                            Intent(this@CourierRequestActivity, CourierOfferActivity::class.java)
                                .putExtra(EXTRA_USER_ID, userId)
                                .putExtra(EXTRA_REQUEST_ID, requestId)
                        )
                        finish()
                        return@runOnUiThread
                    }
                    // Before the first success the error replaces the overlay text and shows
                    // retry. After that the old content stays and only the status chip shows the
                    // error.
                    if (!hasLoadedData) {
                        showInitialLoadError(CourierErrorUi.message(this, error))
                    }
                    statusChip.text = CourierErrorUi.message(this, error)
                    cancelButton.isEnabled = false
                }
            }
        }
    }

    /**
     * Fills every section from one request. It runs after each load and after a cancel, so each
     * section must set its visibility both ways.
     */
    private fun renderRequest(item: CourierRequestDetailDto, pendingReviewResolved: Boolean) {
        currentRequestItem = item
        // The zone is resolved first because every date below is formatted in it.
        serviceCityZoneId = resolveServiceCityZone(item)
        CourierStatusUi.applyRequestStyle(statusChip, item.status)
        val normalizedStatus = item.status.trim().lowercase(Locale.ROOT)
        bindDeliveryPrice(item)
        val pickupPoint = item.pickupPoint
        pointText.text = cleanDisplayText(pickupPoint?.title) ?: getString(R.string.courier_request_point_unknown)
        val pointAddress = cleanDisplayText(pickupPoint?.address)
        pointAddressText.visibility = if (pointAddress == null) View.GONE else View.VISIBLE
        if (pointAddress != null) {
            pointAddressText.text = pointAddress
        }

        // shortenPersonName keeps the second word, for example "Surname Given Patronymic" becomes
        // "Given". The cleaned full text, then a placeholder, are the fallbacks.
        val recipientNameShort = shortenPersonName(item.recipientName)
            ?: (cleanDisplayText(item.recipientName) ?: getString(R.string.courier_request_recipient_unknown))
        summaryText.text = getString(R.string.courier_request_recipient_label, recipientNameShort)

        val recipientAddress = cleanDisplayText(item.deliveryAddress)
            ?: getString(R.string.courier_request_address_unknown)
        addressText.text = recipientAddress

        // formatShortDateTime returns "" only for missing input, which picks the placeholder;
        // non-blank text that cannot be parsed is shown as it is.
        val scheduledFor = formatShortDateTime(item.scheduledFor, serviceCityZoneId)
            .ifBlank { getString(R.string.courier_create_request_schedule_empty) }
        scheduleText.text = getString(R.string.courier_request_schedule_label, scheduledFor)

        // Without a deadline, the scheduled time plus 75 minutes is shown, for example 12:00
        // becomes 13:15.
        val deliveryDeadline = formatShortDateTime(item.deliveryDeadlineAt, serviceCityZoneId).ifBlank {
            resolveDefaultDeadlineFromSchedule(item.scheduledFor, serviceCityZoneId)
        }
        deadlineText.text = getString(R.string.courier_request_deadline_label, deliveryDeadline)

        // A non-blank short courier name makes the ticker show the found state, whatever the
        // status.
        val acceptedCourierName = shortenPersonName(item.acceptedCourier?.fullName)
        val tickerState = buildCourierTickerState(
            item = item,
            normalizedStatus = normalizedStatus,
            acceptedCourierName = acceptedCourierName
        )
        applyCourierTickerState(tickerState)
        // The phone line shows only when an accepted courier has a non-blank phone; the literal
        // "null" counts as blank.
        val acceptedCourierPhone = normalizeOptionalText(item.acceptedCourier?.phone)
        if (item.acceptedCourier != null && acceptedCourierPhone != null) {
            courierPhoneText.visibility = View.VISIBLE
            courierPhoneText.text = getString(R.string.courier_request_courier_phone_label, acceptedCourierPhone)
        } else {
            courierPhoneText.visibility = View.GONE
        }

        val customerComment = normalizeOptionalText(item.customerComment)
        if (customerComment == null) {
            commentText.visibility = View.GONE
        } else {
            commentText.visibility = View.VISIBLE
            commentText.text = getString(R.string.courier_request_comment_label, customerComment)
        }

        // The click listener is replaced or cleared on every render, so a number from an earlier
        // render can never be dialed.
        val recipientPhone = cleanDisplayText(item.recipientPhone)
        contactText.visibility = if (recipientPhone == null) View.GONE else View.VISIBLE
        if (recipientPhone != null) {
            contactText.text = getString(R.string.courier_request_recipient_phone_label, recipientPhone)
            contactText.isClickable = true
            contactText.setOnClickListener { openDialer(recipientPhone) }
        } else {
            contactText.setOnClickListener(null)
            contactText.isClickable = false
        }

        val createdAt = formatShortDateTime(item.createdAt, serviceCityZoneId)
        createdAtText.visibility = if (createdAt.isBlank()) View.GONE else View.VISIBLE
        if (createdAt.isNotBlank()) {
            createdAtText.text = getString(R.string.courier_request_created_label, createdAt)
        }

        // A cancel reason is shown only for canceled requests, even when other statuses carry one.
        val cancelReason = normalizeOptionalText(item.cancelReason)
        if (normalizedStatus == "canceled" && cancelReason != null) {
            cancelReasonText.visibility = View.VISIBLE
            cancelReasonText.text = getString(R.string.courier_request_cancel_reason_label, cancelReason)
        } else {
            cancelReasonText.visibility = View.GONE
        }
        renderRouteModule(item)

        // Cancelling is offered only in the accepted status, and review handling is left to
        // updateReviewButtonVisibility.
        if (useCourierJobApi || useCourierPlannedApi) {
            cancelButton.visibility = View.GONE
            reviewButton.visibility = View.GONE
        } else {
            cancelButton.visibility = if (normalizedStatus == "accepted") View.VISIBLE else View.GONE
            cancelButton.isEnabled = normalizedStatus == "accepted"
            updateReviewButtonVisibility(item, pendingReviewResolved)
        }

        // Rows come back sorted. A day header is inserted whenever the day label differs from the
        // last header shown, and rows without a parseable time add no header.
        val timelineRows = buildTimelineRows(item)
        eventsContainer.removeAllViews()
        if (timelineRows.isEmpty()) {
            eventsContainer.addView(makeEventText(getString(R.string.courier_request_events_empty)))
        } else {
            // lastDateLabel keeps its value across rows with no label, so a row with no parseable
            // time does not repeat the header.
            var lastDateLabel: String? = null
            timelineRows.forEachIndexed { index, row ->
                val dayLabel = buildEventDateLabel(row.createdAt, serviceCityZoneId)
                if (dayLabel != null && dayLabel != lastDateLabel) {
                    eventsContainer.addView(makeEventDateHeader(dayLabel))
                    lastDateLabel = dayLabel
                }

                val eventView = layoutInflater.inflate(R.layout.item_courier_event, eventsContainer, false)
                eventView.findViewById<TextView>(R.id.courierEventTitle).text = row.title

                val noteText = cleanDisplayText(row.note)
                val noteView = eventView.findViewById<TextView>(R.id.courierEventNote)
                noteView.visibility = if (noteText == null) View.GONE else View.VISIBLE
                if (noteText != null) {
                    noteView.text = noteText
                }

                eventView.findViewById<TextView>(R.id.courierEventMeta).text =
                    buildEventTimeOnly(row.createdAt, serviceCityZoneId)

                // The last row is styled as the current step: its connector line is hidden and its
                // dot and title use green tones; earlier rows use the purple dot.
                val isLastEvent = index == timelineRows.lastIndex
                eventView.findViewById<View>(R.id.courierEventLine).visibility =
                    if (isLastEvent) View.INVISIBLE else View.VISIBLE
                eventView.findViewById<View>(R.id.courierEventDot).background.setTint(
                    if (isLastEvent) Color.parseColor("#16A34A") else Color.parseColor("#5B47AE")
                )
                eventView.findViewById<TextView>(R.id.courierEventTitle).setTextColor(
                    if (isLastEvent) Color.parseColor("#065F46") else Color.parseColor("#1F2937")
                )

                eventsContainer.addView(eventView)
            }
        }
    }

    /**
     * JavaScript is needed for the map HTML and DOM storage is turned off. A plain WebViewClient
     * keeps any navigation inside the WebView instead of handing it to a browser.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureRouteMap() {
        routeMap.settings.javaScriptEnabled = true
        routeMap.settings.domStorageEnabled = false
        routeMap.setBackgroundColor(Color.parseColor("#EAF1F8"))
        routeMap.webViewClient = WebViewClient()
    }

    /**
     * Only planned mode shows the route. Otherwise the card is hidden and the key cleared, so a
     * summary response still in flight is ignored.
     */
    private fun renderRouteModule(item: CourierRequestDetailDto) {
        if (!useCourierPlannedApi) {
            routeCard.visibility = View.GONE
            routeSummaryRequestKey = null
            return
        }

        val pickupLat = item.pickupPoint?.lat
        val pickupLng = item.pickupPoint?.lng
        val deliveryLat = item.deliveryLat
        val deliveryLng = item.deliveryLng
        // Both pairs must be present, finite and inside latitude ±90 and longitude ±180; otherwise
        // the card is hidden the same way.
        if (!hasValidCoordinatePair(pickupLat, pickupLng) || !hasValidCoordinatePair(deliveryLat, deliveryLng)) {
            routeCard.visibility = View.GONE
            routeSummaryRequestKey = null
            return
        }
        // This repeats what hasValidCoordinatePair has already proved, so the compiler can treat
        // the four values as non-null Doubles below.
        if (pickupLat == null || pickupLng == null || deliveryLat == null || deliveryLng == null) {
            return
        }

        routeCard.visibility = View.VISIBLE
        routeInfoText.text = getString(R.string.courier_request_route_loading)
        // The generated HTML is loaded with a fixed https base URL, so relative resources resolve
        // against it. No history URL is given.
        routeMap.loadDataWithBaseURL(
            "https://courier-app.example/",
            CourierRouteMapHtml.build(
                fromLat = pickupLat,
                fromLng = pickupLng,
                toLat = deliveryLat,
                toLng = deliveryLng,
                deliveryAddress = item.deliveryAddress,
                courierType = item.requiredCourierType,
                compact = true
            ),
            "text/html",
            "UTF-8",
            null
        )
        // The card first shows the loading text, and loadRouteSummary replaces it when the routing
        // response arrives.
        loadRouteSummary(
            pickupLat = pickupLat,
            pickupLng = pickupLng,
            deliveryLat = deliveryLat,
            deliveryLng = deliveryLng,
            requiredCourierType = item.requiredCourierType
        )
    }

    /**
     * Fetches the summary off the main thread and writes it only if no newer summary request has
     * replaced it.
     */
    private fun loadRouteSummary(
        pickupLat: Double,
        pickupLng: Double,
        deliveryLat: Double,
        deliveryLng: Double,
        requiredCourierType: String?
    ) {
        val profile = routeProfile(requiredCourierType)
        // The key joins the profile and the four coordinates, for example
        // "driving:1.5:2.5:3.5:4.5", so a new request key differs whenever the profile or a point
        // changes.
        val requestKey = listOf(profile, pickupLat, pickupLng, deliveryLat, deliveryLng).joinToString(":")
        routeSummaryRequestKey = requestKey
        // Any failure (network, HTTP status, JSON, no route) becomes a null summary and shows the
        // unavailable text.
        thread {
            val summaryResult = runCatching {
                fetchRouteSummary(profile, pickupLat, pickupLng, deliveryLat, deliveryLng)
            }
            val summary = summaryResult.getOrNull()
            runOnUiThread {
                // A mismatch means a later render started another summary or hid the card, so this
                // response is dropped.
                if (routeSummaryRequestKey != requestKey) {
                    return@runOnUiThread
                }
                routeInfoText.text = if (summary == null) {
                    getString(R.string.courier_request_route_unavailable)
                } else {
                    getString(
                        R.string.courier_request_route_info,
                        formatRouteDistance(summary.distanceMeters),
                        formatRouteDuration(summary.durationSeconds)
                    )
                }
            }
        }
    }

    /**
     * Queries the public OSRM routing service for one route between the two points and returns its
     * distance and duration; every failure is thrown to the caller.
     */
    private fun fetchRouteSummary(
        profile: String,
        pickupLat: Double,
        pickupLng: Double,
        deliveryLat: Double,
        deliveryLng: Double
    ): RouteSummary {
        // OSRM expects longitude before latitude in each point. overview=false leaves the route
        // geometry out of the response.
        val requestUrl = URL(
            "https://router.project-osrm.org/route/v1/$profile/$pickupLng,$pickupLat;$deliveryLng,$deliveryLat?overview=false"
        )
        // Connect and read each time out after 10 seconds.
        val connection = (requestUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
        }
        try {
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A response without a first route throws, so the caller shows the unavailable text.
            val route = JSONObject(body).optJSONArray("routes")?.optJSONObject(0)
                ?: throw IllegalStateException("Route not found")
            return RouteSummary(
                distanceMeters = route.optDouble("distance"),
                durationSeconds = route.optDouble("duration")
            )
        } finally {
            // The connection is released on success and on failure.
            connection.disconnect()
        }
    }

    /**
     * Maps the courier type to an OSRM profile, for example " Bike " to "bike"; null or unknown
     * types use "driving".
     */
    private fun routeProfile(requiredCourierType: String?): String {
        return when (requiredCourierType?.trim()?.lowercase(Locale.ROOT)) {
            "pedestrian", "foot", "walking" -> "foot"
            "bicycle", "bike", "cycling" -> "bike"
            else -> "driving"
        }
    }

    /**
     * For example latitude 91.0 or a NaN longitude returns false.
     */
    private fun hasValidCoordinatePair(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null) {
            return false
        }
        if (!lat.isFinite() || !lng.isFinite()) {
            return false
        }
        return lat.absoluteValue <= 90.0 && lng.absoluteValue <= 180.0
    }

    /**
     * 850.4 m gives 850 m, 2345 m gives "2.3" km (Locale.US forces a dot), and 12600 m gives 13
     * km. NaN or negative input gives "-".
     */
    private fun formatRouteDistance(meters: Double): String {
        if (!meters.isFinite() || meters < 0.0) {
            return "-"
        }
        return if (meters >= 1000.0) {
            val km = meters / 1000.0
            if (km >= 10.0) {
                getString(R.string.courier_route_distance_km_round, km.roundToInt())
            } else {
                getString(
                    R.string.courier_route_distance_km,
                    String.format(Locale.US, "%.1f", km)
                )
            }
        } else {
            getString(R.string.courier_route_distance_m, meters.roundToInt())
        }
    }

    /**
     * 20 s rounds to 0 minutes and is raised to 1, 3590 s rounds to 60 minutes and shows 1 hour,
     * and 5400 s shows 1 hour 30.
     */
    private fun formatRouteDuration(seconds: Double): String {
        if (!seconds.isFinite() || seconds < 0.0) {
            return "-"
        }
        // The rounding happens before the hour split, so minutes are never 60.
        val totalMinutes = (seconds / 60.0).roundToInt().coerceAtLeast(1)
        return if (totalMinutes < 60) {
            getString(R.string.courier_route_duration_min, totalMinutes)
        } else {
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            if (minutes > 0) {
                getString(R.string.courier_route_duration_hour_min, hours, minutes)
            } else {
                getString(R.string.courier_route_duration_hour, hours)
            }
        }
    }

    /**
     * Without a charged token count the price shows the unknown text.
     */
    private fun bindDeliveryPrice(item: CourierRequestDetailDto) {
        val tokens = item.chargedTokens
        priceText.text = if (tokens == null) {
            getString(R.string.courier_request_price_unknown)
        } else {
            getString(R.string.courier_request_price_tokens, tokens)
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call. A blank
     * number does nothing.
     */
    private fun openDialer(phone: String) {
        val cleanedPhone = phone.trim()
        if (cleanedPhone.isBlank()) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(cleanedPhone)}"))
        startActivity(intent)
    }

    /**
     * Picks the ticker state in priority order: a named courier, an assigned status, a
     * non-broadcast status, a live offer countdown, a failed offer, and finally a search timer.
     */
    private fun buildCourierTickerState(
        item: CourierRequestDetailDto,
        normalizedStatus: String,
        acceptedCourierName: String?
    ): CourierTickerState {
        // A courier name wins even when the status would say otherwise.
        if (!acceptedCourierName.isNullOrBlank()) {
            return CourierTickerState.Found(acceptedCourierName)
        }

        // Every status from accepted through delivered shows the static assigned text.
        if (
            normalizedStatus == "accepted" ||
            normalizedStatus == "to_pickup" ||
            normalizedStatus == "arrived_pickup" ||
            normalizedStatus == "picked_up" ||
            normalizedStatus == "on_the_way" ||
            normalizedStatus == "delivered"
        ) {
            return CourierTickerState.Static(getString(R.string.courier_request_courier_assigned))
        }

        // A canceled request and every other status except broadcasted show the same static
        // waiting text.
        if (normalizedStatus == "canceled") {
            return CourierTickerState.Static(getString(R.string.courier_request_courier_waiting))
        }

        if (normalizedStatus != "broadcasted") {
            return CourierTickerState.Static(getString(R.string.courier_request_courier_waiting))
        }

        // The latest offer is the one with the newest status-specific moment, and offers without a
        // parseable moment rank lowest. With no offers the status is empty and the search timer is
        // used.
        val latestOffer = item.offers.maxByOrNull { parseOfferMomentMillis(it, serviceCityZoneId) ?: Long.MIN_VALUE }
        val offerStatus = latestOffer?.status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val nowMs = System.currentTimeMillis()
        // A sent or viewed offer counts down only while its expiry lies in the future; an expired
        // or unparseable one falls through to the search timer.
        if (offerStatus == "sent" || offerStatus == "viewed") {
            val expiresAtMs = parseToEpochMillis(latestOffer?.expiredAt, serviceCityZoneId)
            if (expiresAtMs != null && expiresAtMs > nowMs) {
                return CourierTickerState.WaitingOffer(expiresAtMs = expiresAtMs)
            }
        }

        // A failed offer shows a static retry-search text instead of a timer.
        if (offerStatus == "expired" || offerStatus == "taken_by_other" || offerStatus == "declined") {
            return CourierTickerState.Static(getString(R.string.courier_request_courier_retry_search))
        }

        // The start time comes from resolveSearchStartedAtMillis, and the current time is used
        // when nothing parses, so the timer starts at 00:00.
        val startedAtMs = resolveSearchStartedAtMillis(item, serviceCityZoneId) ?: nowMs
        return CourierTickerState.Searching(startedAtMs = startedAtMs)
    }

    /**
     * Draws the new state at once. The ticker is scheduled only when started, and otherwise
     * onStart schedules it.
     */
    private fun applyCourierTickerState(state: CourierTickerState) {
        courierTickerState = state
        renderCourierTickerText()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            scheduleCourierTicker()
        }
    }

    /**
     * Always stops the previous runnable first, so repeated renders never stack timers.
     */
    private fun scheduleCourierTicker() {
        stopCourierTicker()
        val state = courierTickerState
        val needsTick = state is CourierTickerState.Searching || state is CourierTickerState.WaitingOffer
        if (!needsTick) {
            return
        }

        // The runnable posts itself again every 1000 ms until stopCourierTicker removes it.
        val task = object : Runnable {
            override fun run() {
                renderCourierTickerText()
                uiHandler.postDelayed(this, 1000L)
            }
        }
        courierTickerRunnable = task
        uiHandler.post(task)
    }

    private fun stopCourierTicker() {
        courierTickerRunnable?.let { uiHandler.removeCallbacks(it) }
        courierTickerRunnable = null
    }

    /**
     * Builds the text for the current state at nowMs. A key names its category, so searching ticks
     * from 00:05 to 00:06 do not fade but a switch to found does; static keys include their text.
     */
    private fun renderCourierTickerText(nowMs: Long = System.currentTimeMillis()) {
        val (visualKey: String, value: String) = when (val state = courierTickerState) {
            CourierTickerState.None -> "none" to getString(R.string.courier_request_courier_searching)
            is CourierTickerState.Static -> "static:${state.text}" to state.text
            is CourierTickerState.Searching -> {
                val elapsed = (nowMs - state.startedAtMs).coerceAtLeast(0L)
                "searching" to getString(R.string.courier_request_courier_searching_elapsed, formatTimer(elapsed))
            }
            is CourierTickerState.WaitingOffer -> {
                // At zero the text switches to retry search. The state stays WaitingOffer, so
                // ticks keep running, but setCourierText skips the unchanged text.
                val remaining = (state.expiresAtMs - nowMs).coerceAtLeast(0L)
                if (remaining <= 0L) {
                    "retry" to getString(R.string.courier_request_courier_retry_search)
                } else {
                    "waiting_offer" to getString(R.string.courier_request_courier_waiting_offer, formatTimer(remaining))
                }
            }
            is CourierTickerState.Found -> "found" to getString(R.string.courier_request_courier_found, state.courierName)
        }
        // The first text after the key changes is animated, and later ticks in the same category
        // are not.
        val animate = visualKey != courierVisualStateKey
        courierVisualStateKey = visualKey
        setCourierText(value, animate)
    }

    /**
     * Fades the text out over 110 ms, swaps it and fades it in over 140 ms. Text already shown is
     * left alone.
     */
    private fun setCourierText(value: String, animate: Boolean) {
        if (courierText.text?.toString() == value) {
            return
        }
        // Without the fade, or before the view is laid out (the first render), the text is set
        // directly at full opacity.
        if (!animate || !courierText.isLaidOut) {
            courierText.animate().cancel()
            courierText.alpha = 1f
            courierText.text = value
            return
        }

        // Cancelling first drops any running fade, and its end action with the older text does not
        // run.
        courierText.animate().cancel()
        courierText.animate()
            .alpha(0f)
            .setDuration(110L)
            .withEndAction {
                courierText.text = value
                courierText.animate().alpha(1f).setDuration(140L).start()
            }
            .start()
    }

    /**
     * 125000 ms gives "02:05". Minutes are not capped, so 3725000 ms gives "62:05".
     */
    private fun formatTimer(durationMs: Long): String {
        val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Uses the last broadcasted event in list order, then the newest offer sentAt, then the
     * request's createdAt; it returns null only when none of them parse.
     */
    private fun resolveSearchStartedAtMillis(item: CourierRequestDetailDto, zoneId: ZoneId): Long? {
        val broadcastFromEvent = item.events
            .asReversed()
            .firstOrNull { it.toStatus.trim().lowercase(Locale.ROOT) == "broadcasted" }
            ?.createdAt
            ?.let { parseToEpochMillis(it, zoneId) }
        if (broadcastFromEvent != null) {
            return broadcastFromEvent
        }

        // Offers with an unparseable sentAt rank lowest, so one with a parseable time is
        // preferred.
        val latestOfferSentAt = item.offers
            .maxByOrNull { parseToEpochMillis(it.sentAt, zoneId) ?: Long.MIN_VALUE }
            ?.sentAt
            ?.let { parseToEpochMillis(it, zoneId) }
        if (latestOfferSentAt != null) {
            return latestOfferSentAt
        }

        // When this also fails to parse, the caller falls back to the current time.
        return parseToEpochMillis(item.createdAt, zoneId)
    }

    /**
     * Merges status events and offers into one list sorted by time, with insertion order breaking
     * ties.
     */
    private fun buildTimelineRows(item: CourierRequestDetailDto): List<CourierTimelineRow> {
        val rows = mutableListOf<CourierTimelineRow>()
        var sequence = 0

        // Each event row reads "status • actor", and a missing actor shows the system label.
        item.events.forEach { event ->
            val statusLabel = CourierStatusUi.requestLabel(this, event.toStatus)
            val actorName = shortenPersonName(event.actorName) ?: getString(R.string.courier_request_actor_system)
            rows += CourierTimelineRow(
                createdAt = event.createdAt,
                sortAtMs = parseToEpochMillis(event.createdAt, serviceCityZoneId),
                sequence = sequence++,
                title = "$statusLabel • $actorName",
                note = cleanDisplayText(event.note)
            )
        }

        // Offers with an unknown status produce no title and are skipped.
        item.offers.forEach { offer ->
            val title = buildOfferTimelineTitle(offer) ?: return@forEach
            val moment = parseOfferMomentRaw(offer)
            rows += CourierTimelineRow(
                createdAt = moment,
                sortAtMs = parseToEpochMillis(moment, serviceCityZoneId),
                sequence = sequence++,
                title = title,
                note = null
            )
        }

        // Duplicates with the same title and raw timestamp keep only their first row, an event
        // before an offer. Rows with null sortAtMs sort first.
        return rows.distinctBy { "${it.title}|${it.createdAt.orEmpty()}" }
            .sortedWith(
                compareBy<CourierTimelineRow> { it.sortAtMs }
                    .thenBy { it.sequence }
            )
    }

    /**
     * Returns "status • courier" for the six known offer statuses and null for any other, so the
     * row is dropped.
     */
    private fun buildOfferTimelineTitle(offer: CourierRequestOfferMetaDto): String? {
        val statusLabel = when (offer.status.trim().lowercase(Locale.ROOT)) {
            "sent" -> getString(R.string.courier_request_offer_event_sent)
            "viewed" -> getString(R.string.courier_request_offer_event_viewed)
            "accepted" -> getString(R.string.courier_request_offer_event_accepted)
            "declined" -> getString(R.string.courier_request_offer_event_declined)
            "expired" -> getString(R.string.courier_request_offer_event_expired)
            "taken_by_other" -> getString(R.string.courier_request_offer_event_taken_by_other)
            else -> null
        } ?: return null
        val courierName = shortenPersonName(offer.courierName) ?: getString(R.string.courier_request_actor_system)
        return "$statusLabel • $courierName"
    }

    /**
     * Picks the timestamp that matches the status and falls back to sentAt when it is missing;
     * sent, taken_by_other and unknown statuses use sentAt.
     */
    private fun parseOfferMomentRaw(offer: CourierRequestOfferMetaDto): String? {
        return when (offer.status.trim().lowercase(Locale.ROOT)) {
            "accepted" -> offer.acceptedAt ?: offer.sentAt
            "declined" -> offer.declinedAt ?: offer.sentAt
            "expired" -> offer.expiredAt ?: offer.sentAt
            "viewed" -> offer.viewedAt ?: offer.sentAt
            else -> offer.sentAt
        }
    }

    /**
     * A null offer or a null moment gives null, which callers rank lowest.
     */
    private fun parseOfferMomentMillis(offer: CourierRequestOfferMetaDto?, zoneId: ZoneId): Long? {
        val raw = offer?.let { parseOfferMomentRaw(it) } ?: return null
        return parseToEpochMillis(raw, zoneId)
    }

    /**
     * Shows an existing review, or for a delivered request the button or placeholder that matches
     * the pending-review result.
     */
    private fun updateReviewButtonVisibility(
        item: CourierRequestDetailDto,
        pendingReviewResolved: Boolean
    ) {
        val normalizedStatus = item.status.trim().lowercase(Locale.ROOT)
        val isDelivered = normalizedStatus == "delivered"
        val customerReview = item.customerReview
        // For a rating of 3 the stars read "★★★☆☆". A review with rating 0 is handled as if there
        // were none.
        if (customerReview != null && customerReview.rating > 0) {
            val stars = "★".repeat(customerReview.rating) + "☆".repeat(5 - customerReview.rating)
            reviewStarsText.visibility = View.VISIBLE
            reviewStarsText.text = stars
            val reviewText = cleanDisplayText(customerReview.comment)
            reviewBodyText.visibility = View.VISIBLE
            reviewBodyText.text = if (reviewText != null) {
                getString(R.string.courier_request_review_with_text_format, customerReview.rating, reviewText)
            } else {
                getString(R.string.courier_request_review_only_rating_format, customerReview.rating)
            }
            reviewPlaceholderText.visibility = View.GONE
            reviewButton.visibility = View.GONE
            reviewButton.isEnabled = false
            return
        }

        reviewStarsText.visibility = View.GONE
        reviewBodyText.visibility = View.GONE
        reviewPlaceholderText.visibility = View.VISIBLE

        // A request that is not delivered cannot be reviewed, so any stale pending ID is cleared.
        if (!isDelivered) {
            pendingReviewRequestId = null
            reviewButton.visibility = View.GONE
            reviewButton.isEnabled = false
            reviewPlaceholderText.text = getString(R.string.courier_request_review_waiting)
            return
        }

        // Without a known pending-review result neither button nor done text is shown.
        if (!pendingReviewResolved) {
            reviewButton.visibility = View.GONE
            reviewButton.isEnabled = false
            reviewPlaceholderText.text = getString(R.string.courier_request_review_unavailable)
            return
        }

        // The button shows only when the server's pending review is this request, and otherwise
        // the review counts as done.
        val needsReview = pendingReviewRequestId == item.id
        reviewButton.visibility = if (needsReview) View.VISIBLE else View.GONE
        reviewButton.isEnabled = needsReview
        reviewPlaceholderText.text = if (needsReview) {
            getString(R.string.courier_request_review_required)
        } else {
            getString(R.string.courier_request_review_done)
        }
    }

    /**
     * Does nothing unless the pending review is this request; both the automatic and the button
     * paths go through this check.
     */
    private fun showReviewDialog() {
        if (pendingReviewRequestId == null || pendingReviewRequestId != requestId) {
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_courier_rating, null)
        val stars = listOf(
            dialogView.findViewById<TextView>(R.id.ratingStar1),
            dialogView.findViewById<TextView>(R.id.ratingStar2),
            dialogView.findViewById<TextView>(R.id.ratingStar3),
            dialogView.findViewById<TextView>(R.id.ratingStar4),
            dialogView.findViewById<TextView>(R.id.ratingStar5)
        )
        val commentInput = dialogView.findViewById<EditText>(R.id.ratingCommentInput)
        val ratingValueLabel = dialogView.findViewById<TextView>(R.id.ratingValueLabel)
        val cancelBtn = dialogView.findViewById<Button>(R.id.ratingCancelBtn)
        val sendBtn = dialogView.findViewById<Button>(R.id.ratingSendBtn)

        // The star listeners capture selectedRating, so the send handler reads the last star
        // tapped. It starts at 0, meaning none.
        var selectedRating = 0
        stars.forEachIndexed { index, star ->
            star.setOnClickListener {
                selectedRating = index + 1
                updateStars(stars, ratingValueLabel, selectedRating)
            }
        }
        updateStars(stars, ratingValueLabel, selectedRating)

        val dialog = BottomSheetDialog(this)
        dialog.setContentView(dialogView)
        // The sheet cannot be dismissed by back or outside taps, only by its cancel button or a
        // finished send.
        dialog.setCancelable(false)
        // The sheet container is made transparent so the layout's own background shows.
        dialog.setOnShowListener {
            dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )?.setBackgroundColor(Color.TRANSPARENT)
        }

        cancelBtn.setOnClickListener { dialog.dismiss() }
        // Sending needs a star, and all controls are disabled while the request is in flight so it
        // cannot be sent twice.
        sendBtn.setOnClickListener {
            if (selectedRating <= 0) {
                Toast.makeText(this, getString(R.string.courier_rating_select_prompt), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A blank comment is sent as null.
            val comment = commentInput.text?.toString()?.trim()?.ifBlank { null }
            cancelBtn.isEnabled = false
            sendBtn.isEnabled = false
            stars.forEach { it.isEnabled = false }

            // The review call runs on a background thread, and the dialog is updated on the UI
            // thread.
            thread {
                val result = runCatching {
                    CourierMobileApi.createRequestReview(
                        userId = userId,
                        requestId = requestId,
                        rating = selectedRating,
                        comment = comment
                    )
                }
                runOnUiThread {
                    // After success the pending state is cleared and the request reloaded, so the
                    // saved review is shown from the server.
                    result.onSuccess {
                        pendingReviewRequestId = null
                        ratingDialogShownForRequestId = requestId
                        dialog.dismiss()
                        Toast.makeText(this, getString(R.string.courier_review_sent), Toast.LENGTH_SHORT).show()
                        loadRequest(triggeredByUser = false)
                    }
                    result.onFailure { error ->
                        cancelBtn.isEnabled = true
                        sendBtn.isEnabled = true
                        stars.forEach { it.isEnabled = true }
                        // An HTTP 400 whose body contains "already exists" counts as already
                        // reviewed: the dialog closes and the request reloads without an error
                        // toast.
                        if (error is CourierMobileApiHttpException &&
                            error.code == 400 &&
                            error.responseBody.contains("already exists", ignoreCase = true)
                        ) {
                            pendingReviewRequestId = null
                            dialog.dismiss()
                            loadRequest(triggeredByUser = false)
                            return@runOnUiThread
                        }
                        Toast.makeText(this, CourierErrorUi.message(this, error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Marked before showing, so closing the dialog by hand still stops it from opening on
        // later loads.
        ratingDialogShownForRequestId = requestId
        dialog.show()
    }

    /**
     * The first rating stars turn gold and the rest grey and slightly faded. 0 shows the select
     * prompt instead of a value.
     */
    private fun updateStars(stars: List<TextView>, ratingValueLabel: TextView, rating: Int) {
        stars.forEachIndexed { index, view ->
            val active = index < rating
            view.setTextColor(
                if (active) {
                    Color.parseColor("#F6B90A")
                } else {
                    Color.parseColor("#AFC0DC")
                }
            )
            view.alpha = if (active) 1f else 0.92f
        }
        ratingValueLabel.text = if (rating > 0) {
            getString(R.string.courier_rating_value_format, rating)
        } else {
            getString(R.string.courier_rating_select_prompt)
        }
    }

    /**
     * Trims the text and maps blank and the literal "null" in any case to null.
     */
    private fun normalizeOptionalText(value: String?): String? {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) return null
        if (clean.equals("null", ignoreCase = true)) return null
        return clean
    }

    /**
     * Collapses whitespace and removes standalone "null" words, for example "Main   St null"
     * becomes "Main St". Text left empty becomes null.
     */
    private fun cleanDisplayText(value: String?): String? {
        val clean = normalizeOptionalText(value) ?: return null
        val collapsedSpaces = clean.replace(Regex("\\s+"), " ").trim()
        // \b keeps words that merely contain "null" intact.
        val withoutNullTokens = collapsedSpaces.replace(Regex("\\bnull\\b", RegexOption.IGNORE_CASE), "").trim()
        return withoutNullTokens.ifBlank { null }
    }

    /**
     * With two or more words the second is kept, and with one word that word is kept.
     */
    private fun shortenPersonName(fullName: String?): String? {
        val clean = cleanDisplayText(fullName) ?: return null
        val parts = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
        val first = if (parts.size >= 2) parts[1] else parts.firstOrNull()
        return first?.trim()?.ifBlank { null }
    }

    private fun buildCompactEventTime(isoDateTime: String?, zoneId: ZoneId): String {
        val base = formatShortDateTime(isoDateTime, zoneId)
        return base.ifBlank { getString(R.string.courier_request_time_unknown) }
    }

    /**
     * Labels a day in zoneId as today, yesterday (in Russian) or dd.MM.yyyy; null when the time
     * does not parse.
     */
    private fun buildEventDateLabel(isoDateTime: String?, zoneId: ZoneId): String? {
        val parsed = parseToLocalDateTime(isoDateTime, zoneId) ?: return null
        val date = parsed.toLocalDate()
        val today = LocalDate.now(zoneId)
        return when (date) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> String.format("%02d.%02d.%04d", date.dayOfMonth, date.monthValue, date.year)
        }
    }

    /**
     * Shows HH:mm for parseable times. Otherwise it shows the raw text, or the unknown-time label
     * when there is none.
     */
    private fun buildEventTimeOnly(isoDateTime: String?, zoneId: ZoneId): String {
        val parsed = parseToLocalDateTime(isoDateTime, zoneId)
        if (parsed != null) {
            return String.format("%02d:%02d", parsed.hour, parsed.minute)
        }
        return buildCompactEventTime(isoDateTime, zoneId)
    }

    /**
     * Returns "" for missing input, the cleaned raw text when parsing fails, and "dd.MM • HH:mm"
     * in zoneId otherwise.
     */
    private fun formatShortDateTime(value: String?, zoneId: ZoneId): String {
        val clean = normalizeOptionalText(value) ?: return ""
        val localDateTime = parseToLocalDateTime(clean, zoneId)
        return if (localDateTime != null) {
            formatLocalDateTime(localDateTime)
        } else {
            clean.trim()
        }
    }

    /**
     * Tries an offset form, then a zoned form with a bracketed zone ID, then ISO local with "T",
     * then the space-separated server form. The last two are read in the server zone. Every result
     * is converted to zoneId.
     */
    private fun parseToLocalDateTime(value: String?, zoneId: ZoneId): LocalDateTime? {
        val clean = normalizeOptionalText(value) ?: return null
        val fromOffset = runCatching {
            OffsetDateTime.parse(clean).atZoneSameInstant(zoneId).toLocalDateTime()
        }.getOrNull()
        if (fromOffset != null) {
            return fromOffset
        }

        val fromZoned = runCatching {
            ZonedDateTime.parse(clean).withZoneSameInstant(zoneId).toLocalDateTime()
        }.getOrNull()
        if (fromZoned != null) {
            return fromZoned
        }

        // A value without an offset is taken as server-zone time, not service-city time.
        val fromIsoLocal = runCatching {
            LocalDateTime.parse(clean).atZone(serverZoneId).withZoneSameInstant(zoneId).toLocalDateTime()
        }.getOrNull()
        if (fromIsoLocal != null) {
            return fromIsoLocal
        }

        // The last attempt returns null when it fails as well.
        return runCatching {
            LocalDateTime.parse(clean, serverDateTimeFormatter)
                .atZone(serverZoneId)
                .withZoneSameInstant(zoneId)
                .toLocalDateTime()
        }.getOrNull()
    }

    /**
     * Converts the local time back through the same zoneId, which gives the instant that was
     * parsed.
     */
    private fun parseToEpochMillis(value: String?, zoneId: ZoneId): Long? {
        val local = parseToLocalDateTime(value, zoneId) ?: return null
        return local.atZone(zoneId).toInstant().toEpochMilli()
    }

    /**
     * The year is left out, and buildEventDateLabel supplies full dates for the timeline.
     */
    private fun formatLocalDateTime(value: LocalDateTime): String {
        return value.format(DateTimeFormatter.ofPattern("dd.MM • HH:mm"))
    }

    /**
     * The padding values are raw pixels.
     */
    private fun makeEventDateHeader(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(0xFF667085.toInt())
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 6, 0, 8)
        }
    }

    /**
     * INVISIBLE hides the content but keeps its layout space. The loading text is reset and retry
     * hidden in both cases. When the overlay shows, the swipe spinner is stopped so both never
     * show at once.
     */
    private fun setInitialLoadingVisible(visible: Boolean) {
        loadingOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        contentScroll.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        loadingText.text = getString(R.string.courier_request_loading)
        retryButton.visibility = View.GONE
        if (visible) {
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * A blank message falls back to the generic load-error text, and the retry button reloads with
     * the overlay.
     */
    private fun showInitialLoadError(message: String) {
        loadingOverlay.visibility = View.VISIBLE
        contentScroll.visibility = View.INVISIBLE
        loadingText.text = message.ifBlank { getString(R.string.courier_request_load_error) }
        retryButton.visibility = View.VISIBLE
        swipeRefresh.isRefreshing = false
    }

    /**
     * Adds 75 minutes to the parsed schedule. Without a parseable schedule it shows the
     * empty-schedule text.
     */
    private fun resolveDefaultDeadlineFromSchedule(scheduledForRaw: String?, zoneId: ZoneId): String {
        val scheduledFor = parseToLocalDateTime(scheduledForRaw, zoneId)
            ?: return getString(R.string.courier_create_request_schedule_empty)
        return formatLocalDateTime(scheduledFor.plusMinutes(75L))
    }

    /**
     * Uses the pickup point's timezone ID when present and valid, and otherwise the server zone.
     */
    private fun resolveServiceCityZone(item: CourierRequestDetailDto): ZoneId {
        val raw = item.pickupPoint?.serviceCityTimezone?.trim().orEmpty()
        if (raw.isNotBlank()) {
            // ZoneId.of throws for an unknown ID, which runCatching absorbs; a valid ID returns
            // from the function itself.
            runCatching { return ZoneId.of(raw) }
        }
        return serverZoneId
    }

    /**
     * Asks for confirmation, showing the fee percent and the grace value from the last rendered
     * request, with defaults when none has been rendered.
     */
    private fun cancelRequest() {
        val item = currentRequestItem
        val penaltyPercent = item?.customerCancelFeePercent ?: 50
        val graceMinutes = item?.customerCancelGracePeriodSec ?: 120
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.courier_cancel_request_title),
            message = getString(
                R.string.courier_cancel_request_message_with_fee,
                penaltyPercent,
                graceMinutes
            ),
            positiveLabel = getString(R.string.courier_cancel_request_confirm),
            negativeLabel = getString(R.string.courier_dialog_close),
            onPositive = { performCancelRequest() }
        )
    }

    /**
     * Cancels on a background thread. On success the returned request is rendered with review
     * state resolved, and on failure only the status chip shows the error.
     */
    private fun performCancelRequest() {
        cancelButton.isEnabled = false
        thread {
            val result = runCatching {
                CourierMobileApi.cancelRequest(
                    userId = userId,
                    requestId = requestId,
                    reason = null
                )
            }

            runOnUiThread {
                // Re-enabled first so that renderRequest, on success, sets the button from the new
                // status.
                cancelButton.isEnabled = true
                result.onSuccess {
                    renderRequest(it, true)
                }
                result.onFailure { error ->
                    statusChip.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    /**
     * Plain text row used when the timeline has no rows.
     */
    private fun makeEventText(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            setPadding(0, 8, 0, 8)
        }
    }

    /**
     * Intent extra keys. The user and request ID keys are also put on the offer screen intent in
     * the 404 fallback.
     */
    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        const val EXTRA_REQUEST_ID = "courier_request_id"
        const val EXTRA_USE_COURIER_JOB_API = "courier_use_job_api"
        const val EXTRA_USE_COURIER_PLANNED_API = "courier_use_planned_api"
        const val EXTRA_ALLOW_OFFER_FALLBACK = "courier_allow_offer_fallback"
    }
}
