/*
 * Shows one courier delivery job, loads it on a background thread and renders its pickup,
 * recipient, deadline and route details. It lets the courier move the job to its next status by
 * holding an action button for a short countdown. loadJob fetches either the job named by the
 * launch extra or the courier's current job, then caches it in currentJob, which every later
 * render, chat, dial and status call reads. A status action runs a fixed sequence: a touch-down
 * starts startHoldConfirmation, the timer finishing calls updateStatus, and the server's answer is
 * rendered again. While the job is in the arrived_pickup status with active waiting, the screen
 * also shows a waiting message and an ongoing notification.
 */
package com.selnenix.vl

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlin.concurrent.thread
import kotlin.math.ceil

/**
 * Screen for a single courier job. State is only touched on the main thread; network calls run on
 * plain threads and post back with runOnUiThread.
 */
class CourierJobActivity : AppCompatActivity() {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var retryButton: Button
    private lateinit var contentScroll: ScrollView
    private lateinit var titleText: TextView
    private lateinit var statusChip: TextView
    private lateinit var updatedAtText: TextView
    private lateinit var messageText: TextView
    private lateinit var pickupNameValueText: TextView
    private lateinit var pickupAddressValueText: TextView
    private lateinit var pickupContactNameRow: View
    private lateinit var pickupContactNameDivider: View
    private lateinit var pickupContactNameValueText: TextView
    private lateinit var pickupContactPhoneRow: View
    private lateinit var pickupContactPhoneDivider: View
    private lateinit var pickupContactPhoneValueText: TextView
    private lateinit var pickupTimeValueText: TextView
    private lateinit var recipientNameValueText: TextView
    private lateinit var recipientPhoneValueText: TextView
    private lateinit var deliveryAddressValueText: TextView
    private lateinit var deliveryTimeValueText: TextView
    private lateinit var commentCard: View
    private lateinit var commentValueText: TextView
    private lateinit var noteInput: EditText
    private lateinit var actionsBar: LinearLayout
    private lateinit var actionsContainer: LinearLayout
    private lateinit var openChatButton: ImageButton
    private lateinit var openStorefrontChatButton: ImageButton
    private lateinit var routePreviewCard: View
    private lateinit var routePreviewMap: WebView
    private lateinit var holdOverlay: View
    private lateinit var holdCircle: View
    private lateinit var holdRing: HoldToConfirmRingView
    private lateinit var holdCountdownText: TextView
    private lateinit var holdHintText: TextView

    /**
     * Courier id used by every API call and passed on to the chat and transfer screens; values of
     * zero or below block those screens from opening.
     */
    private var userId = 0
    /**
     * Job to show; 0 means "whatever job is current for this courier". Negative extras are clamped
     * to 0 in onCreate.
     */
    private var requestId = 0
    /**
     * Last job received from the server. It is read by click handlers, reused when a refresh
     * returns nothing, and restored after a failed status update.
     */
    private var currentJob: CourierRequestDetailDto? = null
    /**
     * True from the moment a status request starts until its result is handled; touches on action
     * buttons are swallowed while it is set.
     */
    private var isUpdatingStatus = false
    /**
     * Status being confirmed by the running hold timer; it is non-null only while a hold is in
     * progress, and a second hold cannot start until it is cleared.
     */
    private var pendingHoldStatus: String? = null
    private var holdTimer: CountDownTimer? = null
    /**
     * Zone used to show every time on screen. It is replaced from the job's pickup point on each
     * successful load and falls back to Europe/Moscow.
     */
    private var currentServiceZoneId: ZoneId = ZoneId.of("Europe/Moscow")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_job)
        WindowInsetsHelper.applyToContentRoot(this, true)

        // The raw extra is handed to CourierFlowSupport.resolveUserId, and its result is used as
        // the courier id.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)

        titleText = findViewById(R.id.courierJobTitle)
        statusChip = findViewById(R.id.courierJobStatus)
        updatedAtText = findViewById(R.id.courierJobUpdatedAt)
        messageText = findViewById(R.id.courierJobMessage)
        pickupNameValueText = findViewById(R.id.courierJobPickupNameValue)
        pickupAddressValueText = findViewById(R.id.courierJobPickupAddressValue)
        pickupContactNameRow = findViewById(R.id.courierJobPickupContactNameRow)
        pickupContactNameDivider = findViewById(R.id.courierJobPickupContactNameDivider)
        pickupContactNameValueText = findViewById(R.id.courierJobPickupContactNameValue)
        pickupContactPhoneRow = findViewById(R.id.courierJobPickupContactPhoneRow)
        pickupContactPhoneDivider = findViewById(R.id.courierJobPickupContactPhoneDivider)
        pickupContactPhoneValueText = findViewById(R.id.courierJobPickupContactPhoneValue)
        pickupTimeValueText = findViewById(R.id.courierJobPickupTimeValue)
        recipientNameValueText = findViewById(R.id.courierJobRecipientNameValue)
        recipientPhoneValueText = findViewById(R.id.courierJobRecipientPhoneValue)
        deliveryAddressValueText = findViewById(R.id.courierJobDeliveryAddressValue)
        deliveryTimeValueText = findViewById(R.id.courierJobDeliveryTimeValue)
        commentCard = findViewById(R.id.courierJobCommentCard)
        commentValueText = findViewById(R.id.courierJobCommentValue)
        noteInput = findViewById(R.id.courierJobNote)
        actionsBar = findViewById(R.id.courierJobActionsBar)
        actionsContainer = findViewById(R.id.courierJobActionsContainer)
        swipeRefresh = findViewById(R.id.courierJobSwipeRefresh)
        contentScroll = findViewById(R.id.courierJobContentScroll)
        loadingOverlay = findViewById(R.id.courierJobLoadingOverlay)
        loadingText = findViewById(R.id.courierJobLoadingText)
        retryButton = findViewById(R.id.courierJobRetryBtn)
        openChatButton = findViewById(R.id.courierJobOpenChatBtn)
        openStorefrontChatButton = findViewById(R.id.courierJobOpenStorefrontChatBtn)
        routePreviewCard = findViewById(R.id.courierJobRoutePreviewCard)
        routePreviewMap = findViewById(R.id.courierJobRoutePreviewMap)
        holdOverlay = findViewById(R.id.courierJobHoldOverlay)
        holdCircle = findViewById(R.id.courierJobHoldCircle)
        holdRing = findViewById(R.id.courierJobHoldRing)
        holdCountdownText = findViewById(R.id.courierJobHoldCountdown)
        holdHintText = findViewById(R.id.courierJobHoldHint)

        findViewById<View>(R.id.courierJobBack).setOnClickListener { finish() }
        findViewById<View>(R.id.courierJobLoadingBack).setOnClickListener { finish() }
        swipeRefresh.setOnRefreshListener { loadJob(showOverlay = false) }
        retryButton.setOnClickListener {
            loadJob(showOverlay = true)
        }
        openChatButton.setOnClickListener {
            openRequestChat()
        }
        openStorefrontChatButton.setOnClickListener {
            openStorefrontChat()
        }
        pickupContactPhoneValueText.setOnClickListener {
            dialPhone(currentJob?.pickupPoint?.contactPhone)
        }
        recipientPhoneValueText.setOnClickListener {
            dialPhone(currentJob?.recipientPhone)
        }
        deliveryAddressValueText.setOnClickListener {
            openNavigation(currentJob?.deliveryAddress)
        }
        routePreviewCard.setOnClickListener {
            openRouteMap(currentJob)
        }
        configureRoutePreviewMap()
        configureHoldOverlay()
        // Posted so the padding is computed after the first layout pass, when the actions bar has
        // a measured height.
        contentScroll.post { updateScrollBottomPadding() }

        // The first load covers the screen with the loading overlay; later refreshes keep the
        // content visible.
        loadJob(showOverlay = true)
    }

    /**
     * Refreshes silently when coming back from another screen (chat, transfer, navigation). On the
     * first start currentJob is still null, so this does not repeat the load begun in onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (currentJob != null) {
            loadJob(showOverlay = false)
        }
    }

    /**
     * Stops a hold in progress so the timer cannot fire a status change while the screen is in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        cancelHoldConfirmation()
    }

    /**
     * Fetches the job off the main thread and renders the result back on it. With requestId > 0
     * the job is fetched by id, otherwise the current job is fetched. A null answer falls back to
     * the cached job only if it is the same request; otherwise the empty state is shown. A job
     * whose id differs from the requested one is treated as empty. On failure, a silent refresh
     * with a job already on screen only shows the error text, and every other case replaces the
     * content with the error overlay and retry button.
     */
    private fun loadJob(showOverlay: Boolean) {
        if (showOverlay) setLoadingVisible(true)
        thread {
            val result = runCatching {
                if (requestId > 0) CourierMobileApi.fetchJobById(userId, requestId) else CourierMobileApi.fetchCurrentJob(userId)
            }
            runOnUiThread {
                // Reset in both outcomes so the pull-to-refresh spinner never stays on.
                swipeRefresh.isRefreshing = false
                result.onSuccess { job ->
                    setLoadingVisible(false)
                    if (job == null) {
                        val cached = currentJob
                        if (cached != null && cached.id == requestId) {
                            renderJob(cached)
                        } else {
                            renderEmptyState()
                        }
                        return@runOnUiThread
                    }
                    if (requestId > 0 && job.id != requestId) {
                        renderEmptyState()
                        return@runOnUiThread
                    }
                    currentJob = job
                    // The zone is resolved before rendering because renderJob formats pickup and
                    // deadline times with it.
                    currentServiceZoneId = resolveServiceZone(job.pickupPoint?.serviceCityTimezone)
                    // The "updated at" time is only refreshed for fresh data, not when the cached
                    // job is rendered again.
                    markUpdatedNow()
                    renderJob(job)
                }.onFailure { error ->
                    val message = CourierErrorUi.message(this, error)
                    if (!showOverlay && currentJob != null) {
                        messageText.visibility = View.VISIBLE
                        messageText.text = message
                    } else {
                        showLoadError(message)
                    }
                }
            }
        }
    }

    /**
     * Clears the screen to the no-job state, removing the action buttons and both chat buttons. It
     * also cancels the pickup-waiting notification so it does not outlive the job.
     */
    private fun renderEmptyState() {
        titleText.text = getString(R.string.courier_job_title_empty)
        statusChip.visibility = View.GONE
        updatedAtText.visibility = View.GONE
        messageText.visibility = View.VISIBLE
        messageText.text = getString(R.string.courier_job_empty)
        commentCard.visibility = View.GONE
        actionsBar.visibility = View.GONE
        actionsContainer.removeAllViews()
        openChatButton.visibility = View.GONE
        openStorefrontChatButton.visibility = View.GONE
        routePreviewCard.visibility = View.GONE
        // The notification id is fixed, so this removes whichever waiting notification was last
        // posted.
        NotificationManagerCompat.from(this).cancel(PICKUP_WAIT_NOTIFICATION_ID)
        updateScrollBottomPadding()
    }

    /**
     * Fills every view from the job and rebuilds the action buttons from scratch on each call, so
     * repeated renders never duplicate buttons. The message line is hidden first and then shown
     * again only by the waiting message. The function is also used to restore the previous job
     * after a failed status update.
     */
    private fun renderJob(job: CourierRequestDetailDto) {
        titleText.text = getString(R.string.courier_job_title, job.id)
        statusChip.visibility = View.VISIBLE
        CourierStatusUi.applyRequestStyle(statusChip, job.status)
        updatedAtText.visibility = View.VISIBLE
        messageText.visibility = View.GONE

        pickupNameValueText.text = safeText(job.pickupPoint?.title, getString(R.string.courier_request_point_unknown))
        pickupAddressValueText.text = safeText(job.pickupPoint?.address)
        bindOptionalRow(
            row = pickupContactNameRow,
            divider = pickupContactNameDivider,
            valueView = pickupContactNameValueText,
            value = job.pickupPoint?.contactName
        )
        bindOptionalRow(
            row = pickupContactPhoneRow,
            divider = pickupContactPhoneDivider,
            valueView = pickupContactPhoneValueText,
            value = job.pickupPoint?.contactPhone
        )
        // Times are shown in the service zone, so a pickup at 09:00 with offset +00:00 appears as
        // 12:00 when the zone is Europe/Moscow.
        pickupTimeValueText.text = formatServiceDateTime(job.scheduledFor, currentServiceZoneId)
        recipientNameValueText.text = safeText(job.recipientName)
        recipientPhoneValueText.text = safeRecipientPhone(job.recipientPhone)
        // A blank, "null" or "-" phone is drawn in a different color and ignored by the dial
        // handler.
        val recipientPhoneHidden = isValueHidden(job.recipientPhone)
        recipientPhoneValueText.setTextColor(if (recipientPhoneHidden) 0xFF667085.toInt() else 0xFF1D4ED8.toInt())
        deliveryAddressValueText.text = safeText(job.deliveryAddress)
        // A hidden delivery address gets its own color, and its click handler does nothing.
        val deliveryAddressHidden = isValueHidden(job.deliveryAddress)
        deliveryAddressValueText.setTextColor(if (deliveryAddressHidden) 0xFF1F2937.toInt() else 0xFF1D4ED8.toInt())
        deliveryTimeValueText.text = resolveDeadlineLabel(
            deadlineRaw = job.deliveryDeadlineAt,
            fallbackScheduledFor = job.scheduledFor,
            serviceZoneId = currentServiceZoneId
        )
        renderRoutePreview(job)
        // The waiting message must run after messageText was hidden above, so it can show the line
        // again.
        renderPickupWaitingMessage(job)
        updatePickupWaitingNotification(job)

        val customerComment = job.customerComment?.trim().orEmpty()
        // A literal "null" string from the server is treated as no comment.
        if (customerComment.isNotBlank() && !customerComment.equals("null", ignoreCase = true)) {
            commentCard.visibility = View.VISIBLE
            commentValueText.text = customerComment
        } else {
            commentCard.visibility = View.GONE
        }

        actionsContainer.removeAllViews()
        openChatButton.visibility = View.VISIBLE
        openStorefrontChatButton.visibility = View.VISIBLE

        // If the current status has no actions, the bar is hidden and even the transfer button is
        // not created, since the early return comes before it.
        val actions = CourierFormatters.jobActions(this, job.status)
        if (actions.isEmpty()) {
            actionsBar.visibility = View.GONE
            updateScrollBottomPadding()
            return
        }

        actionsBar.visibility = View.VISIBLE
        // The transfer button is added before the status buttons but is not counted in their
        // index, so the first status action still gets the primary style.
        if (job.canTransfer) {
            val transferButton = Button(this).apply {
                text = getString(R.string.courier_job_action_transfer)
                isAllCaps = false
                setBackgroundResource(R.drawable.bg_community_create_media_action)
                setTextColor(0xFF3730A3.toInt())
                setOnClickListener { openTransferScreen(job) }
            }
            actionsContainer.addView(transferButton)
        }
        // Status buttons have no click listener; they only react through handleActionTouch, so a
        // quick tap never changes the status.
        actions.forEachIndexed { index, action ->
            val button = Button(this).apply {
                text = action.label
                isAllCaps = false
                setBackgroundResource(
                    when {
                        // A cancel action always uses the remove style, even when it is first in
                        // the list.
                        action.status == "canceled" -> R.drawable.bg_community_create_remove_action
                        index == 0 -> R.drawable.bg_profile_btn_primary
                        else -> R.drawable.bg_community_create_media_action
                    }
                )
                setTextColor(
                    when {
                        action.status == "canceled" -> 0xFFB42318.toInt()
                        index == 0 -> 0xFFFFFFFF.toInt()
                        else -> 0xFF3730A3.toInt()
                    }
                )
                setOnTouchListener { view, event ->
                    handleActionTouch(view, event, action.status)
                }
            }
            actionsContainer.addView(button)
        }
        updateScrollBottomPadding()
    }

    /**
     * Sends the status change for the cached job. cancelHoldConfirmation runs before
     * isUpdatingStatus is set, so its re-enabling of refresh and the note is immediately undone by
     * setActionsEnabled(false). The device location is attached only when arriving at pickup. The
     * trimmed note is split: text starting with the fixed prefix is sent as the pickup proof
     * token, and any other non-blank text is sent as the pickup note. On success the returned job
     * replaces the cache and the note field is cleared. On failure the old job is drawn again and
     * the error is then written into messageText, which renderJob had just hidden.
     */
    private fun updateStatus(nextStatus: String) {
        val job = currentJob ?: return
        cancelHoldConfirmation()
        isUpdatingStatus = true
        setActionsEnabled(false)
        children(actionsContainer).forEach { it.isEnabled = false }
        // Accuracy is converted to Double because the API takes all three location values as
        // Doubles; without a fix all three are null.
        val location = if (nextStatus == "arrived_pickup") bestLastKnownLocation() else null
        val enteredNote = noteInput.text?.toString().orEmpty().trim()
        val pickupProofToken = enteredNote.takeIf { it.startsWith("zvl-point-arrival:v1:", ignoreCase = true) }
        val pickupNote = enteredNote.takeIf {
            it.isNotBlank() && !it.startsWith("zvl-point-arrival:v1:", ignoreCase = true)
        }
        thread {
            val result = runCatching {
                CourierMobileApi.updateJobStatus(
                    userId,
                    job.id,
                    nextStatus,
                    pickupNote,
                    location?.latitude,
                    location?.longitude,
                    location?.accuracy?.toDouble(),
                    pickupProofToken
                )
            }
            runOnUiThread {
                result.onSuccess { updated ->
                    isUpdatingStatus = false
                    currentJob = updated
                    noteInput.setText("")
                    renderJob(updated)
                    setActionsEnabled(true)
                }.onFailure { error ->
                    isUpdatingStatus = false
                    // Re-rendering rebuilds enabled buttons, and setActionsEnabled then re-enables
                    // refresh and the note field as well.
                    renderJob(job)
                    setActionsEnabled(true)
                    messageText.visibility = View.VISIBLE
                    messageText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    /**
     * Opens the transfer screen with the job's transfer penalty; it returns without doing anything
     * unless both ids are positive.
     */
    private fun openTransferScreen(job: CourierRequestDetailDto) {
        val resolvedUserId = userId
        val resolvedRequestId = job.id
        if (resolvedUserId <= 0 || resolvedRequestId <= 0) return
        val intent = Intent(this, CourierTransferActivity::class.java).apply {
            putExtra("user_id", resolvedUserId)
            putExtra("request_id", resolvedRequestId)
            putExtra("xp_penalty", job.transferXpPenalty)
        }
        startActivity(intent)
    }

    /**
     * Writes the waiting state into the message line, only for the arrived_pickup status with
     * active waiting. Once paid waiting is on and the free period has passed, paid minutes are
     * rounded up: 150 seconds past freeUntil gives ceil(2.5) = 3 minutes, and at 5 per minute 15
     * is shown. Before that the remaining free time counts down, so 95.5 seconds left shows
     * "01:35". Without a parsable freeUntil, a fixed text is shown.
     */
    private fun renderPickupWaitingMessage(job: CourierRequestDetailDto) {
        val pickupWaiting = job.pickupWaiting ?: return
        if (job.status != "arrived_pickup" || !pickupWaiting.active) {
            return
        }
        val freeUntilMillis = parseInstantMillis(pickupWaiting.freeUntil)
        val nowMillis = System.currentTimeMillis()
        messageText.visibility = View.VISIBLE
        messageText.text = when {
            pickupWaiting.paidEnabled && freeUntilMillis != null && nowMillis > freeUntilMillis -> {
                val elapsedMinutes = ceil((nowMillis - freeUntilMillis) / 60_000.0).toInt().coerceAtLeast(0)
                "Платное ожидание: $elapsedMinutes мин. · ${pickupWaiting.paidTokensPerMinute * elapsedMinutes} кр."
            }
            freeUntilMillis != null -> {
                val remainingSeconds = ((freeUntilMillis - nowMillis) / 1000L).coerceAtLeast(0L)
                "Бесплатное ожидание: ${formatTimer(remainingSeconds)}"
            }
            else -> "Ожидание заказа запущено"
        }
    }

    /**
     * Posts or removes the ongoing waiting notification, using the same status and active test as
     * the message. The title changes to its paid form only once paid waiting is enabled and
     * freeUntil has passed. Any other job state cancels the notification.
     */
    private fun updatePickupWaitingNotification(job: CourierRequestDetailDto) {
        val pickupWaiting = job.pickupWaiting
        if (job.status == "arrived_pickup" && pickupWaiting?.active == true) {
            val title = when {
                pickupWaiting.paidEnabled -> {
                    val freeUntilMillis = parseInstantMillis(pickupWaiting.freeUntil)
                    if (freeUntilMillis != null && System.currentTimeMillis() > freeUntilMillis) {
                        "Платное ожидание заказа"
                    } else {
                        "Ожидание заказа"
                    }
                }
                else -> "Ожидание заказа"
            }
            val body = if (pickupWaiting.freeUntil != null) {
                "Заявка #${job.id}, таймер активен"
            } else {
                "Заявка #${job.id}"
            }
            ensurePickupWaitNotificationChannel()
            val openIntent = Intent(this, CourierJobActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_REQUEST_ID, job.id)
            }
            // The job id is used as the request code, so each job gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. Tapping the notification reopens this
            // screen on that job.
            val openPendingIntent = PendingIntent.getActivity(
                this,
                job.id,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(this, PICKUP_WAIT_CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_access_time_24)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // Any exception from posting, for example when notifications are not allowed, is
            // swallowed so rendering continues.
            runCatching {
                NotificationManagerCompat.from(this).notify(PICKUP_WAIT_NOTIFICATION_ID, notification)
            }
        } else {
            NotificationManagerCompat.from(this).cancel(PICKUP_WAIT_NOTIFICATION_ID)
        }
    }

    /**
     * Channels exist only on Android O and later. The channel is created on every post; creating a
     * channel that already exists keeps the existing one, so repeated calls are harmless.
     */
    private fun ensurePickupWaitNotificationChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    PICKUP_WAIT_CHANNEL_ID,
                    "Ожидание заказа",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
    }

    /**
     * Turns an ISO timestamp into epoch milliseconds. Instant.parse is tried first, then
     * OffsetDateTime.parse if that throws. Blank input, or input that neither accepts, gives null,
     * which the callers treat as "no free-until time".
     */
    private fun parseInstantMillis(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse {
                runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            }
    }

    /**
     * JavaScript is needed by the generated map page, and the plain WebViewClient keeps any
     * navigation inside the preview instead of opening a browser.
     */
    private fun configureRoutePreviewMap() {
        routePreviewMap.settings.javaScriptEnabled = true
        routePreviewMap.settings.domStorageEnabled = false
        routePreviewMap.setBackgroundColor(0xFFEAF1F8.toInt())
        routePreviewMap.webViewClient = WebViewClient()
    }

    /**
     * Shows the map card only for finite delivery coordinates. The courier's own position is
     * optional and passed as nulls when unknown. The page is loaded from generated HTML under a
     * fixed https base URL.
     */
    private fun renderRoutePreview(job: CourierRequestDetailDto) {
        val deliveryLat = job.deliveryLat
        val deliveryLng = job.deliveryLng
        if (deliveryLat == null || deliveryLng == null || !deliveryLat.isFinite() || !deliveryLng.isFinite()) {
            routePreviewCard.visibility = View.GONE
            return
        }

        routePreviewCard.visibility = View.VISIBLE
        val currentLocation = bestLastKnownLocation()
        routePreviewMap.loadDataWithBaseURL(
            "https://courier-app.example/",
            CourierRouteMapHtml.build(
                currentLocation?.latitude,
                currentLocation?.longitude,
                deliveryLat,
                deliveryLng,
                job.deliveryAddress,
                job.requiredCourierType,
                true
            ),
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Opens the full-screen route map with the same coordinate checks as the preview, so tapping
     * the card does nothing for a job without valid coordinates.
     */
    private fun openRouteMap(job: CourierRequestDetailDto?) {
        job ?: return
        val deliveryLat = job.deliveryLat ?: return
        val deliveryLng = job.deliveryLng ?: return
        if (!deliveryLat.isFinite() || !deliveryLng.isFinite()) return

        startActivity(
            Intent(this, CourierRouteMapActivity::class.java)
                .putExtra("courier_route_map_delivery_lat", deliveryLat)
                .putExtra("courier_route_map_delivery_lng", deliveryLng)
                .putExtra("courier_route_map_delivery_address", job.deliveryAddress)
                .putExtra("courier_route_map_courier_type", job.requiredCourierType)
        )
    }

    /**
     * Returns the newest cached fix from GPS or network, whichever has the later time, without
     * asking for a new fix. It returns null without either location permission or when no provider
     * has a fix. Exceptions from a single provider are dropped, so one failing provider does not
     * hide the other.
     */
    private fun bestLastKnownLocation(): Location? {
        val hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return null
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * The overlay consumes every touch that reaches it, so nothing underneath can be tapped during
     * a hold. The pressed action button still gets the rest of its own gesture, since Android
     * keeps sending a gesture to the view that took its down event.
     */
    private fun configureHoldOverlay() {
        holdCircle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xCC1D4ED8.toInt())
            setStroke(dp(3), 0x80DBEAFE.toInt())
        }
        holdOverlay.setOnTouchListener { _, _ -> true }
        resetHoldOverlay()
    }

    /**
     * Touch handler for status buttons; returning true consumes the event. All touches are
     * swallowed while a status request runs or before a job is loaded. Down starts a hold unless
     * one is already pending, so a second button cannot start a parallel hold. Lifting or
     * cancelling before the timer ends aborts the hold, but only if the pending hold belongs to
     * this button. After the timer has finished, pendingHoldStatus is null, so the later up event
     * leaves nothing to cancel. Other event types, such as moves, are returned as not handled.
     */
    private fun handleActionTouch(view: View, event: MotionEvent, nextStatus: String): Boolean {
        if (isUpdatingStatus || currentJob == null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (pendingHoldStatus != null) return true
                view.isPressed = true
                startHoldConfirmation(nextStatus)
            }
            MotionEvent.ACTION_UP -> {
                if (pendingHoldStatus == nextStatus) {
                    view.isPressed = false
                    cancelHoldConfirmation()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false
                if (pendingHoldStatus == nextStatus) {
                    cancelHoldConfirmation()
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Shows the overlay with a 120 ms fade and locks pull-to-refresh and the note field. It then
     * runs a HOLD_DURATION_MS countdown that ticks every HOLD_TICK_MS. When the countdown
     * finishes, the pending status is read and cleared before the overlay is reset, so
     * updateStatus's own call to cancelHoldConfirmation finds nothing left to cancel.
     */
    private fun startHoldConfirmation(nextStatus: String) {
        pendingHoldStatus = nextStatus
        holdOverlay.visibility = View.VISIBLE
        holdOverlay.alpha = 0f
        holdOverlay.animate()
            .alpha(1f)
            .setDuration(120L)
            .start()
        holdHintText.text = getString(R.string.courier_job_hold_release)
        updateHoldCountdown(HOLD_DURATION_MS)
        swipeRefresh.isEnabled = false
        noteInput.isEnabled = false
        holdTimer = object : CountDownTimer(HOLD_DURATION_MS, HOLD_TICK_MS) {
            override fun onTick(millisUntilFinished: Long) {
                updateHoldCountdown(millisUntilFinished)
            }

            override fun onFinish() {
                val confirmedStatus = pendingHoldStatus
                pendingHoldStatus = null
                holdTimer = null
                resetHoldOverlay()
                if (!confirmedStatus.isNullOrBlank()) {
                    updateStatus(confirmedStatus)
                }
            }
        }.start()
    }

    /**
     * Aborts a hold and hides the overlay. Refresh and the note field are re-enabled only when no
     * status request is running; otherwise the request's result handler re-enables them.
     */
    private fun cancelHoldConfirmation() {
        holdTimer?.cancel()
        holdTimer = null
        pendingHoldStatus = null
        resetHoldOverlay()
        if (!isUpdatingStatus) {
            swipeRefresh.isEnabled = true
            noteInput.isEnabled = true
        }
    }

    /**
     * Puts the overlay back to its idle state. The fade animation is cancelled first so it cannot
     * keep running on a hidden view.
     */
    private fun resetHoldOverlay() {
        holdOverlay.animate().cancel()
        holdOverlay.visibility = View.GONE
        holdOverlay.alpha = 1f
        holdHintText.text = getString(R.string.courier_job_hold_hint)
        holdCountdownText.text = HOLD_DURATION_SECONDS.toString()
        holdRing.setProgressFraction(0f)
    }

    /**
     * Rounds the remaining time up to whole seconds with a minimum of 1, so 950 ms left shows 1
     * and never 0. The ring fraction is elapsed over total, so 950 ms left out of 1000 gives 0.05.
     */
    private fun updateHoldCountdown(millisUntilFinished: Long) {
        val seconds = ((millisUntilFinished + 999L) / 1000L).coerceAtLeast(1L)
        holdCountdownText.text = seconds.toString()
        val elapsed = (HOLD_DURATION_MS - millisUntilFinished).coerceIn(0L, HOLD_DURATION_MS)
        holdRing.setProgressFraction(elapsed.toFloat() / HOLD_DURATION_MS.toFloat())
    }

    /**
     * Applies to the buttons currently in the container; buttons rebuilt later by renderJob start
     * enabled.
     */
    private fun setActionsEnabled(enabled: Boolean) {
        children(actionsContainer).forEach { it.isEnabled = enabled }
        swipeRefresh.isEnabled = enabled
        noteInput.isEnabled = enabled
    }

    /**
     * Opens the dialer with the number filled in, without placing the call. Hidden or empty
     * numbers are ignored, and a device without a dialer gets a toast.
     */
    private fun dialPhone(rawPhone: String?) {
        if (isValueHidden(rawPhone)) return
        val normalized = normalizeDialPhone(rawPhone)
        if (normalized.isBlank()) return

        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(normalized)}"))
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.courier_job_call_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps only the digits plus a leading plus sign of the trimmed string, so "+12 (34) 5-6"
     * becomes "+123456" and "1+2" becomes "12".
     */
    private fun normalizeDialPhone(rawPhone: String?): String {
        val trimmed = rawPhone?.trim().orEmpty()
        if (trimmed.isBlank()) return ""
        return trimmed.filterIndexed { index, char ->
            char.isDigit() || (char == '+' && index == 0)
        }
    }

    /**
     * Tries turn-by-turn navigation to the address first, then a generic geo query. A toast is
     * shown only if no app handles either intent.
     */
    private fun openNavigation(rawAddress: String?) {
        if (isValueHidden(rawAddress)) return
        val address = rawAddress?.trim().orEmpty()
        if (address.isBlank()) return

        val navigationIntent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${Uri.encode(address)}"))
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(address)}"))
        if (!tryStartNavigationIntent(navigationIntent) && !tryStartNavigationIntent(mapIntent)) {
            Toast.makeText(this, R.string.courier_job_navigation_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reports whether an app accepted the intent instead of letting ActivityNotFoundException
     * escape.
     */
    private fun tryStartNavigationIntent(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Falls back to the launch request id when no job is loaded yet, so the chat can open before
     * the first load finishes.
     */
    private fun openRequestChat() {
        val resolvedUserId = userId
        val resolvedRequestId = currentJob?.id ?: requestId
        if (resolvedUserId <= 0 || resolvedRequestId <= 0) return
        val intent = Intent(this, CourierRequestChatActivity::class.java).apply {
            putExtra("courier_chat_user_id", resolvedUserId)
            putExtra("courier_chat_request_id", resolvedRequestId)
        }
        startActivity(intent)
    }

    /**
     * Opens the same chat screen as the request chat, with the extra kind "storefront" added.
     */
    private fun openStorefrontChat() {
        val resolvedUserId = userId
        val resolvedRequestId = currentJob?.id ?: requestId
        if (resolvedUserId <= 0 || resolvedRequestId <= 0) return
        val intent = Intent(this, CourierRequestChatActivity::class.java).apply {
            putExtra("courier_chat_user_id", resolvedUserId)
            putExtra("courier_chat_request_id", resolvedRequestId)
            putExtra("courier_chat_kind", "storefront")
        }
        startActivity(intent)
    }

    /**
     * Copies the children into a list so callers can iterate them with forEach.
     */
    private fun children(layout: LinearLayout): List<View> {
        val result = mutableListOf<View>()
        for (index in 0 until layout.childCount) {
            result += layout.getChildAt(index)
        }
        return result
    }

    /**
     * Shows the row and its divider together only for a real value; blank or "null" hides both and
     * leaves the old text in place.
     */
    private fun bindOptionalRow(
        row: View,
        divider: View,
        valueView: TextView,
        value: String?
    ) {
        val normalized = value?.trim().orEmpty()
        val visible = normalized.isNotBlank() && !normalized.equals("null", ignoreCase = true)
        row.visibility = if (visible) View.VISIBLE else View.GONE
        divider.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            valueView.text = normalized
        }
    }

    /**
     * Trims the value and replaces blank or literal "null" with the fallback, "-" by default.
     */
    private fun safeText(value: String?, fallback: String = "-"): String {
        val normalized = value?.trim().orEmpty()
        return if (normalized.isBlank() || normalized.equals("null", ignoreCase = true)) {
            fallback
        } else {
            normalized
        }
    }

    private fun safeRecipientPhone(value: String?): String {
        if (isValueHidden(value)) return getString(R.string.courier_job_phone_hidden_explicit)
        return safeText(value)
    }

    /**
     * Treats blank, "null" and "-" alike. This matches what safeText prints for missing values, so
     * a field shown as "-" is never dialled or navigated to.
     */
    private fun isValueHidden(value: String?): Boolean {
        val normalized = value?.trim().orEmpty()
        return normalized.isBlank() || normalized.equals("null", ignoreCase = true) || normalized == "-"
    }

    /**
     * Prefers the server deadline. Without one, the deadline is derived as scheduledFor plus 75
     * minutes in the service zone: 13:20 at offset +00:00 in a UTC+3 zone becomes 16:20, shown as
     * 17:35. If scheduledFor cannot be parsed, it goes to formatServiceDateTime, which then shows
     * "-". With neither value, the "no schedule" text is shown.
     */
    private fun resolveDeadlineLabel(deadlineRaw: String?, fallbackScheduledFor: String?, serviceZoneId: ZoneId): String {
        val source = deadlineRaw?.trim().orEmpty()
        if (source.isNotBlank() && !source.equals("null", ignoreCase = true)) {
            return formatServiceDateTime(source, serviceZoneId)
        }
        // Без дедлайна считаем его как scheduledFor + 75 минут.
        val scheduledFor = fallbackScheduledFor?.trim().orEmpty()
        if (scheduledFor.isNotBlank() && !scheduledFor.equals("null", ignoreCase = true)) {
            val parsed = parseToServiceLocalDateTime(scheduledFor, serviceZoneId)
            val deadline = parsed?.plusMinutes(75L)
            if (deadline != null) {
                return deadline.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            }
            return formatServiceDateTime(scheduledFor, serviceZoneId)
        }
        return getString(R.string.courier_create_request_schedule_empty)
    }

    /**
     * Cross-fades between the loading overlay and the content. Running animations are cancelled
     * first, because a cancelled animation does not run its end action, so an earlier fade cannot
     * hide a view after this call. Each branch leaves alpha at 1 when it finishes, so later fades
     * start from a known state. The loading text is reset and the retry button hidden, which
     * undoes showLoadError.
     */
    private fun setLoadingVisible(visible: Boolean) {
        loadingOverlay.animate().cancel()
        contentScroll.animate().cancel()
        loadingText.text = getString(R.string.courier_job_loading)
        retryButton.visibility = View.GONE

        if (visible) {
            if (contentScroll.visibility == View.VISIBLE) {
                contentScroll.animate()
                    .alpha(0f)
                    .setDuration(170L)
                    .withEndAction {
                        contentScroll.visibility = View.INVISIBLE
                        contentScroll.alpha = 1f
                    }
                    .start()
            } else {
                contentScroll.visibility = View.INVISIBLE
                contentScroll.alpha = 1f
            }
            if (loadingOverlay.visibility != View.VISIBLE) {
                loadingOverlay.alpha = 0f
                loadingOverlay.visibility = View.VISIBLE
                loadingOverlay.animate()
                    .alpha(1f)
                    .setDuration(170L)
                    .start()
            } else {
                loadingOverlay.alpha = 1f
            }
            return
        }

        if (loadingOverlay.visibility == View.VISIBLE) {
            loadingOverlay.animate()
                .alpha(0f)
                .setDuration(170L)
                .withEndAction {
                    loadingOverlay.visibility = View.GONE
                    loadingOverlay.alpha = 1f
                }
                .start()
        } else {
            loadingOverlay.visibility = View.GONE
            loadingOverlay.alpha = 1f
        }

        if (contentScroll.visibility != View.VISIBLE) {
            contentScroll.visibility = View.VISIBLE
            contentScroll.alpha = 0f
            contentScroll.animate()
                .alpha(1f)
                .setDuration(190L)
                .start()
        } else {
            contentScroll.alpha = 1f
        }
    }

    /**
     * Shows the error immediately with no animation. A blank error message is replaced by the
     * generic load-error text, and the retry button runs a full overlay load.
     */
    private fun showLoadError(message: String) {
        loadingOverlay.animate().cancel()
        contentScroll.animate().cancel()
        contentScroll.visibility = View.INVISIBLE
        contentScroll.alpha = 1f
        loadingOverlay.alpha = 1f
        loadingOverlay.visibility = View.VISIBLE
        loadingText.text = if (message.isBlank()) getString(R.string.courier_job_load_error) else message
        retryButton.visibility = View.VISIBLE
    }

    /**
     * The time is taken in the service zone, so it matches the zone of the times shown on the job.
     */
    private fun markUpdatedNow() {
        val now = LocalTime.now(currentServiceZoneId).format(DateTimeFormatter.ofPattern("HH:mm"))
        updatedAtText.text = getString(R.string.courier_job_updated_at, now)
        updatedAtText.visibility = View.VISIBLE
    }

    /**
     * An empty or unrecognised zone id falls back to Europe/Moscow instead of failing the render.
     */
    private fun resolveServiceZone(timezoneRaw: String?): ZoneId {
        val timezone = timezoneRaw?.trim().orEmpty()
        if (timezone.isBlank()) return ZoneId.of("Europe/Moscow")
        return runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of("Europe/Moscow") }
    }

    /**
     * Returns "-" for anything parseToServiceLocalDateTime cannot read.
     */
    private fun formatServiceDateTime(raw: String?, serviceZoneId: ZoneId): String {
        return parseToServiceLocalDateTime(raw, serviceZoneId)
            ?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            ?: "-"
    }

    /**
     * Tries three formats in turn: an ISO value with an offset, then one with a zone id, then a
     * local date-time without a zone. The local form is read as Moscow time and converted to the
     * service zone. Blank, "null" or unparsable input gives null.
     */
    private fun parseToServiceLocalDateTime(raw: String?, serviceZoneId: ZoneId): LocalDateTime? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null
        return runCatching {
            OffsetDateTime.parse(value)
                .atZoneSameInstant(serviceZoneId)
                .toLocalDateTime()
        }.recoverCatching {
            ZonedDateTime.parse(value)
                .withZoneSameInstant(serviceZoneId)
                .toLocalDateTime()
        }.recoverCatching {
            LocalDateTime.parse(value)
                .atZone(ZoneId.of("Europe/Moscow"))
                .withZoneSameInstant(serviceZoneId)
                .toLocalDateTime()
        }.getOrNull()
    }

    /**
     * Keeps the bottom padding at the actions bar height plus 16 dp, so the end of the content can
     * scroll clear of the bar. For example, a 168 px bar at density 3 gives 168 + 48 = 216 px. The
     * call re-posts itself until the visible bar has been measured.
     */
    private fun updateScrollBottomPadding() {
        // Если панель действий ещё не измерена, пересчитываем после измерения.
        if (actionsBar.visibility == View.VISIBLE && actionsBar.height == 0) {
            actionsBar.post { updateScrollBottomPadding() }
            return
        }
        val bottomPadding = if (actionsBar.visibility == View.VISIBLE) {
            actionsBar.height + dp(16)
        } else {
            dp(16)
        }
        contentScroll.setPadding(
            contentScroll.paddingLeft,
            contentScroll.paddingTop,
            contentScroll.paddingRight,
            bottomPadding
        )
    }

    /**
     * Converts dp to pixels, truncating toward zero: 3 dp at density 2.625 gives 7 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Formats seconds as minutes and seconds without capping the minutes: 95 gives "01:35" and
     * 3725 gives "62:05". Negative input shows "00:00".
     */
    private fun formatTimer(totalSeconds: Long): String {
        val safeSeconds = totalSeconds.coerceAtLeast(0L)
        val minutes = safeSeconds / 60L
        val seconds = safeSeconds % 60L
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * EXTRA_USER_ID and EXTRA_REQUEST_ID are also used by this class's own notification intent to
     * reopen the screen on a job.
     */
    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        const val EXTRA_REQUEST_ID = "courier_request_id"
        private const val PICKUP_WAIT_CHANNEL_ID = "courier_pickup_wait"
        /**
         * One fixed id, so at most one waiting notification is shown at a time.
         */
        private const val PICKUP_WAIT_NOTIFICATION_ID = 4107
        private const val HOLD_DURATION_MS = 1000L
        private const val HOLD_TICK_MS = 100L
        /**
         * Shown when the overlay resets, so it must stay equal to HOLD_DURATION_MS in whole
         * seconds.
         */
        private const val HOLD_DURATION_SECONDS = 1
    }
}
