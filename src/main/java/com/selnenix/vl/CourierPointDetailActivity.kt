/*
 * Shows the details of one courier point, chosen by an id from the launching intent, and lets a
 * signed-in user open their requests or start a new request for that point. loadPoint fetches the
 * point on a background thread and hands the result back to the UI thread, where renderPoint fills
 * the views and maybeShowPointUpdatedNotice compares it with the previous copy. The point field,
 * isLoading and loadVersion are shared by every load path: onCreate, onResume, the retry button
 * and a 30-second auto-refresh that runs only between onResume and onPause. The loading overlay
 * stays up until Glide reports the image as loaded or failed, and a short-lived notice can borrow
 * the dispatch note view until a timer restores it.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.concurrent.thread

class CourierPointDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent keys read here and also put on the intents this screen starts, so the other
         * courier screens receive the user and point under the same names.
         */
        const val EXTRA_POINT_ID = "courier_point_id"
        const val EXTRA_USER_ID = "courier_user_id"
        /**
         * All three delays are milliseconds on uiHandler or the elapsedRealtime clock: a notice
         * hides after 3 s, at most one change notice is shown per 20 s, and a silent refresh runs
         * every 30 s.
         */
        private const val TRANSIENT_MESSAGE_HIDE_DELAY_MS = 3_000L
        private const val UPDATED_NOTICE_THROTTLE_MS = 20_000L
        private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
    }

    private var userId: Int = 0
    private var pointId: Int = 0
    /**
     * Last point that renderPoint drew; null until the first successful load, and the action
     * button, onResume and the hide timer all read it.
     */
    private var point: CourierPointDetailDto? = null

    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var priceText: TextView
    private lateinit var dispatchNoteText: TextView
    private lateinit var addressText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var rulesText: TextView
    private lateinit var hoursText: TextView
    private lateinit var contactText: TextView
    private lateinit var pickupText: TextView
    private lateinit var imageView: ImageView
    private lateinit var actionButton: Button
    private lateinit var contentScroll: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingProgress: View
    private lateinit var loadingText: TextView
    private lateinit var retryButton: Button
    /**
     * Set while a fetch runs, so a second loadPoint call is dropped instead of starting a parallel
     * request.
     */
    private var isLoading: Boolean = false
    /**
     * Each load takes the next value; a result is applied only if no later load or onPause has
     * bumped it in the meantime.
     */
    private var loadVersion: Int = 0
    /**
     * Time of the last change notice on the elapsedRealtime clock; starting at zero lets the first
     * notice through unless the device booted less than 20 s earlier.
     */
    private var lastUpdatedNoticeAtMs: Long = 0L
    /**
     * True only while dispatchNoteText shows a transient notice rather than the server note, so
     * the hide timer knows whether it still owns that view.
     */
    private var transientDispatchMessageVisible: Boolean = false
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each silent refresh, forming one chain that onResume restarts and
     * onPause cancels; if a fetch is still running, the refresh call is dropped but the chain
     * continues.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            loadPoint(silentRefresh = true)
            uiHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
        }
    }
    /**
     * Restores dispatchNoteText to what renderPoint would show for the current point: the server
     * note with an available or danger background, or nothing.
     */
    private val hideTransientDispatchRunnable = Runnable {
        // Does nothing if renderPoint already cleared the flag, so a newer render is not
        // overwritten.
        if (!canApplyUiUpdates() || !transientDispatchMessageVisible) {
            return@Runnable
        }
        transientDispatchMessageVisible = false
        val currentNote = point?.availabilityNote
        if (!currentNote.isNullOrBlank()) {
            dispatchNoteText.visibility = View.VISIBLE
            dispatchNoteText.text = point?.availabilityNote
            dispatchNoteText.setBackgroundResource(
                if (point?.isAvailable == true) R.drawable.bg_food_order_status_active else R.drawable.bg_food_order_status_danger
            )
            dispatchNoteText.setTextColor(0xFF1F2937.toInt())
        } else {
            dispatchNoteText.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_point_detail)
        WindowInsetsHelper.applyToContentRoot(this)

        // A resolved value of 0 or less is treated everywhere below as not signed in.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        // A negative id is clamped to 0, so it falls into the bad-point branch below.
        pointId = intent.getIntExtra(EXTRA_POINT_ID, 0).coerceAtLeast(0)
        titleText = findViewById(R.id.courierPointDetailTitle)
        statusText = findViewById(R.id.courierPointDetailStatus)
        priceText = findViewById(R.id.courierPointDetailPrice)
        dispatchNoteText = findViewById(R.id.courierPointDetailDispatchNote)
        addressText = findViewById(R.id.courierPointDetailAddress)
        descriptionText = findViewById(R.id.courierPointDetailDescription)
        rulesText = findViewById(R.id.courierPointDetailRules)
        hoursText = findViewById(R.id.courierPointDetailHours)
        contactText = findViewById(R.id.courierPointDetailContact)
        pickupText = findViewById(R.id.courierPointDetailPickup)
        imageView = findViewById(R.id.courierPointDetailImage)
        actionButton = findViewById(R.id.courierPointDetailActionBtn)
        contentScroll = findViewById(R.id.courierPointDetailContentScroll)
        loadingOverlay = findViewById(R.id.courierPointDetailLoadingOverlay)
        loadingProgress = findViewById(R.id.courierPointDetailLoadingProgress)
        loadingText = findViewById(R.id.courierPointDetailLoadingText)
        retryButton = findViewById(R.id.courierPointDetailRetryBtn)
        findViewById<Button>(R.id.courierPointDetailCabinetBtn).visibility = View.GONE
        // Listeners are wired before the id checks, so back and the other buttons still respond
        // when the screen stops on an error.
        findViewById<View>(R.id.courierPointDetailBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.courierPointDetailMyRequestsBtn).setOnClickListener {
            if (userId <= 0) {
                CourierFlowSupport.showAuthRequiredDialog(this)
                return@setOnClickListener
            }
            startActivity(
                Intent(this, CourierMyRequestsActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        // Retry always shows the spinner, and a further failure brings the error view back.
        retryButton.setOnClickListener {
            loadPoint(silentRefresh = false)
        }
        actionButton.setOnClickListener {
            // Clicks before the first successful load do nothing; the button is also disabled
            // whenever the point is unavailable.
            val currentPoint = point ?: return@setOnClickListener
            if (userId <= 0) {
                CourierFlowSupport.showAuthRequiredDialog(this)
                return@setOnClickListener
            }
            startActivity(
                Intent(this, CourierCreateRequestActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_POINT_ID, currentPoint.id)
            )
        }

        // The point check comes first, so a missing id shows the bad-point message even for a
        // signed-out user; both branches skip the first load.
        if (pointId <= 0) {
            showLoadError(getString(R.string.courier_bad_point))
            actionButton.isEnabled = false
            return
        }
        if (userId <= 0) {
            showLoadError(getString(R.string.courier_auth_required))
            actionButton.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }

        loadPoint(silentRefresh = false)
    }

    override fun onResume() {
        super.onResume()
        userId = CourierFlowSupport.resolveUserId(this, userId)
        // Removing first keeps a single refresh chain even if onResume runs twice without an
        // onPause between.
        uiHandler.removeCallbacks(autoRefreshRunnable)
        uiHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS)
        // The first load comes from onCreate; resuming refreshes silently once a point is already
        // on screen, and otherwise loads it again with the spinner.
        if (point != null) {
            loadPoint(silentRefresh = true)
        } else if (pointId > 0 && userId > 0) {
            // Right after onCreate this call is dropped, because the first load still has
            // isLoading set.
            loadPoint(silentRefresh = false)
        }
    }

    override fun onPause() {
        uiHandler.removeCallbacks(autoRefreshRunnable)
        // Invalidates any in-flight load so its result is discarded.
        loadVersion += 1
        super.onPause()
    }

    /**
     * Entry point for every fetch; silentRefresh keeps the current screen and hides failures,
     * while a normal load shows the spinner and turns a failure into the error view.
     */
    private fun loadPoint(silentRefresh: Boolean = false) {
        if (isLoading) {
            return
        }
        isLoading = true
        // Prefix increment, so the captured requestVersion equals the new loadVersion.
        val requestVersion = ++loadVersion
        if (!silentRefresh) {
            showLoading()
        }
        thread {
            val result = runCatching {
                // runCatching turns any exception from the fetch into a failure result, handled
                // below on the UI thread.
                CourierMobileApi.fetchPointById(userId, pointId)
            }
            runOnUiThread {
                // The thread may finish after the activity is finishing or destroyed; its result
                // is then discarded.
                if (!canApplyUiUpdates()) {
                    return@runOnUiThread
                }
                isLoading = false
                // A stale result is dropped. Trace: load 3 starts, onPause makes the version 4,
                // onResume's call is dropped by isLoading, and load 3 then returns and is
                // discarded; if nothing is on screen yet, a fresh spinner load starts here.
                if (requestVersion != loadVersion) {
                    if (point == null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        loadPoint(silentRefresh = false)
                    }
                    return@runOnUiThread
                }
                result.onSuccess { item ->
                    val previousPoint = point
                    renderPoint(item)
                    // Must run after renderPoint, because renderPoint repaints dispatchNoteText
                    // and would wipe a notice shown earlier.
                    maybeShowPointUpdatedNotice(
                        previousPoint = previousPoint,
                        nextPoint = item,
                        silentRefresh = silentRefresh
                    )
                }.onFailure { error ->
                    if (!silentRefresh) {
                        // Reached only on a visible load; a failed silent refresh leaves the last
                        // rendered point on screen unchanged.
                        showLoadError(CourierErrorUi.message(this, error))
                        actionButton.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Fills every view from item and stores it in point, but does not hide the loading overlay
     * itself; that happens only in the Glide listener once the image settles.
     */
    private fun renderPoint(item: CourierPointDetailDto) {
        if (!canApplyUiUpdates()) {
            return
        }
        // Any pending notice is cancelled because the dispatch note view is repainted below.
        transientDispatchMessageVisible = false
        uiHandler.removeCallbacks(hideTransientDispatchRunnable)
        point = item
        titleText.text = item.title
        addressText.text = item.address
        descriptionText.text = item.description ?: getString(R.string.courier_no_description)
        rulesText.text = item.rulesText ?: getString(R.string.courier_rules_empty)
        hoursText.text = CourierFormatters.workingHours(item.workingHours, item.workingHoursShort)
        // Gives the contact name or a fallback, followed by " • " and the phone only when the
        // phone is not blank.
        contactText.text = buildString {
            append(item.contactName ?: getString(R.string.courier_contact_unknown))
            if (!item.contactPhone.isNullOrBlank()) {
                append(" • ")
                append(item.contactPhone)
            }
        }
        pickupText.text = item.pickupInstructions ?: getString(R.string.courier_pickup_empty)
        // A server label wins; only when it is null does the text follow isAvailable.
        statusText.text = item.availabilityLabel ?: if (item.isAvailable) {
            getString(R.string.courier_point_available)
        } else {
            getString(R.string.courier_point_unavailable)
        }
        statusText.setBackgroundResource(
            if (item.isAvailable) R.drawable.bg_food_status_open else R.drawable.bg_food_status_closed
        )
        statusText.setTextColor(0xFFFFFFFF.toInt())
        val deliveryPrice = item.currentDeliveryPriceTokens
        // A null or negative price hides the row, while 0 is shown; a price on an unavailable
        // point is dimmed to 65% opacity.
        if (deliveryPrice != null && deliveryPrice >= 0) {
            priceText.visibility = View.VISIBLE
            priceText.text = getString(R.string.courier_point_delivery_price_from, deliveryPrice)
            priceText.alpha = if (item.isAvailable) 1f else 0.65f
        } else {
            priceText.visibility = View.GONE
        }
        if (!item.availabilityNote.isNullOrBlank()) {
            dispatchNoteText.visibility = View.VISIBLE
            dispatchNoteText.text = item.availabilityNote
            dispatchNoteText.setBackgroundResource(
                if (item.isAvailable) R.drawable.bg_food_order_status_active else R.drawable.bg_food_order_status_danger
            )
            dispatchNoteText.setTextColor(0xFF1F2937.toInt())
        } else {
            dispatchNoteText.visibility = View.GONE
        }
        // An unavailable point disables the button and shows its label, or the generic unavailable
        // text, instead of the call to action.
        actionButton.isEnabled = item.isAvailable
        actionButton.text = if (item.isAvailable) {
            getString(R.string.courier_create_request_cta)
        } else {
            item.availabilityLabel ?: getString(R.string.courier_point_unavailable)
        }
        // Checked again just before Glide.with(this), which binds the request to this activity's
        // lifecycle.
        if (!canApplyUiUpdates()) {
            return
        }
        Glide.with(this)
            .load(NewsApi.resolveMediaUrl(item.imageUrl))
            .placeholder(R.drawable.ic_tile_courier)
            .fallback(R.drawable.ic_tile_courier)
            .error(R.drawable.ic_tile_courier)
            .listener(
                object : RequestListener<android.graphics.drawable.Drawable> {
                    // Both callbacks reveal the content, so a broken or missing image still ends
                    // the loading state.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<android.graphics.drawable.Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (canApplyUiUpdates()) {
                            showContent()
                        }
                        // Returning false leaves Glide to put the error drawable into imageView.
                        return false
                    }

                    override fun onResourceReady(
                        resource: android.graphics.drawable.Drawable,
                        model: Any,
                        target: Target<android.graphics.drawable.Drawable>?,
                        dataSource: com.bumptech.glide.load.DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (canApplyUiUpdates()) {
                            showContent()
                        }
                        // Returning false lets Glide display the loaded drawable as usual.
                        return false
                    }
                }
            )
            .centerCrop()
            .into(imageView)
    }

    /**
     * Shows a notice only when a silent refresh changes a point that was already on screen; first
     * loads and manual reloads stay quiet.
     */
    private fun maybeShowPointUpdatedNotice(
        previousPoint: CourierPointDetailDto?,
        nextPoint: CourierPointDetailDto,
        silentRefresh: Boolean
    ) {
        val old = previousPoint ?: return
        if (!silentRefresh) {
            return
        }
        val availabilityChanged = old.isAvailable != nextPoint.isAvailable
        val previousPrice = old.currentDeliveryPriceTokens
        val nextPrice = nextPoint.currentDeliveryPriceTokens
        // A price counts as changed only when both sides are known; a price that appears or
        // disappears is ignored.
        val priceChanged = previousPrice != null && nextPrice != null && previousPrice != nextPrice
        if (!availabilityChanged && !priceChanged) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Example: a notice at 100000 ms and a change at 115000 ms gives 15000 < 20000, so the
        // second notice is suppressed and the timestamp is not updated.
        if (now - lastUpdatedNoticeAtMs < UPDATED_NOTICE_THROTTLE_MS) {
            return
        }
        lastUpdatedNoticeAtMs = now
        // Availability beats price: going from available at price 5 to unavailable at price 7
        // yields only the became-unavailable message.
        val message = when {
            availabilityChanged && !nextPoint.isAvailable -> getString(R.string.courier_point_became_unavailable)
            availabilityChanged -> getString(R.string.courier_conditions_updated)
            else -> getString(R.string.courier_price_updated, previousPrice, nextPrice)
        }
        showTransientDispatchMessage(message)
    }

    /**
     * Temporarily takes over dispatchNoteText with a neutral style and schedules
     * hideTransientDispatchRunnable after 3 s; a later notice restarts that timer.
     */
    private fun showTransientDispatchMessage(message: String) {
        if (message.isBlank()) {
            return
        }
        // A server-provided availability note takes precedence over transient notices.
        if (!point?.availabilityNote.isNullOrBlank()) {
            return
        }
        transientDispatchMessageVisible = true
        dispatchNoteText.visibility = View.VISIBLE
        dispatchNoteText.text = message
        dispatchNoteText.setBackgroundResource(R.drawable.bg_food_order_status_neutral)
        dispatchNoteText.setTextColor(0xFF334155.toInt())
        uiHandler.removeCallbacks(hideTransientDispatchRunnable)
        uiHandler.postDelayed(hideTransientDispatchRunnable, TRANSIENT_MESSAGE_HIDE_DELAY_MS)
    }

    /**
     * Covers the content with the spinner; INVISIBLE keeps the content's layout size while it is
     * hidden.
     */
    private fun showLoading() {
        loadingOverlay.visibility = View.VISIBLE
        contentScroll.visibility = View.INVISIBLE
        loadingProgress.visibility = View.VISIBLE
        loadingText.text = getString(R.string.courier_loading)
        retryButton.visibility = View.GONE
    }

    /**
     * Called only from the Glide listener, and hides both the overlay and the retry button.
     */
    private fun showContent() {
        loadingOverlay.visibility = View.GONE
        contentScroll.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    /**
     * Reuses the overlay with the spinner off and the message and retry button on; a blank message
     * falls back to the generic network error.
     */
    private fun showLoadError(message: String) {
        loadingOverlay.visibility = View.VISIBLE
        contentScroll.visibility = View.INVISIBLE
        loadingProgress.visibility = View.GONE
        loadingText.text = message.ifBlank { getString(R.string.courier_network_error) }
        retryButton.visibility = View.VISIBLE
    }

    /**
     * False once the activity is finishing or destroyed; the background-thread result, the Glide
     * listener and the hide timer check this before touching views.
     */
    private fun canApplyUiUpdates(): Boolean {
        return !isFinishing && !isDestroyed
    }
}
