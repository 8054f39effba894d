/*
 * Lists courier points fetched by CourierMobileApi.fetchPoints for the resolved user and renders
 * each point as a tappable row that opens its detail screen. Loads run on a background thread and
 * post back to the UI thread, started from onCreate, from swipe-to-refresh, on every resume, and
 * every 30 seconds while the activity is resumed. The isLoading flag lets only one fetch run at a
 * time. After a successful load, a snapshot of each point's availability and price is compared
 * with the previous one to show a throttled "conditions updated" notice. hasLoadedData decides
 * which loading indicator and which error display each load uses.
 */
package com.selnenix.vl

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

class CourierPointsActivity : AppCompatActivity() {
    /**
     * A value of 0 or less means no user, which blocks loading and opening requests; it is
     * re-resolved on every resume.
     */
    private var userId: Int = 0

    /**
     * Holds the only two fields compared between loads; data class equality makes any difference
     * in availability or price count as a change.
     */
    private data class PointState(
        val isAvailable: Boolean,
        val currentDeliveryPriceTokens: Int?
    )

    private lateinit var statusText: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var contentView: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private var isLoading: Boolean = false
    /**
     * Set only by renderPoints, so it stays false until the first successful fetch, even one that
     * returns no points.
     */
    private var hasLoadedData: Boolean = false
    private val uiHandler = Handler(Looper.getMainLooper())
    private var pointStates: Map<Int, PointState> = emptyMap()
    /**
     * An elapsedRealtime timestamp of the last shown notice, used to throttle the notice.
     */
    private var lastUpdatedNoticeAtMs: Long = 0L
    /**
     * Reschedules itself after each run, even when loadPoints drops the call because a fetch is in
     * flight; only removeCallbacks stops the loop.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            loadPoints(triggeredByUser = false, silentRefresh = true)
            uiHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
        }
    }
    /**
     * Hides only after data has loaded, so a first-load error message stays on screen until a
     * later load replaces it.
     */
    private val hideStatusRunnable = Runnable {
        if (hasLoadedData) {
            statusText.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_points)
        WindowInsetsHelper.applyToContentRoot(this)

        // The intent extra, or 0 when absent, is passed through resolveUserId, and the result
        // gates everything below.
        userId = CourierFlowSupport.resolveUserId(
            this,
            intent.getIntExtra(EXTRA_USER_ID, 0)
        )

        statusText = findViewById(R.id.courierPointsStatus)
        itemsContainer = findViewById(R.id.courierPointsContainer)
        contentView = findViewById(R.id.courierPointsContent)
        loadingOverlay = findViewById(R.id.courierPointsLoadingOverlay)
        loadingText = findViewById(R.id.courierPointsLoadingText)
        swipeRefresh = findViewById(R.id.courierPointsSwipeRefresh)

        findViewById<Button>(R.id.courierPointsCabinetBtn).visibility = View.GONE

        findViewById<View>(R.id.courierPointsBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.courierPointsMyRequestsBtn).setOnClickListener {
            // Checked again at click time because onResume may have re-resolved userId since
            // onCreate.
            if (userId <= 0) {
                CourierFlowSupport.showAuthRequiredDialog(this)
                return@setOnClickListener
            }
            val intent = Intent(this, CourierMyRequestsActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
            startActivity(intent)
        }
        swipeRefresh.setOnRefreshListener {
            loadPoints(triggeredByUser = true, silentRefresh = false)
        }

        // Without a user, the screen shows the auth message, disables pull-to-refresh and returns
        // before the first load.
        if (userId <= 0) {
            setLoadingVisible(false)
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_auth_required)
            swipeRefresh.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }
        // The first load uses neither flag, so it takes the full-screen overlay path.
        loadPoints(triggeredByUser = false, silentRefresh = false)
    }

    override fun onResume() {
        super.onResume()
        userId = CourierFlowSupport.resolveUserId(this, userId)
        // Removing before posting keeps repeated resumes from stacking two refresh loops.
        uiHandler.removeCallbacks(autoRefreshRunnable)
        uiHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS)
        // Reloads at once only after a successful load; otherwise the onCreate load is pending or
        // has failed.
        if (hasLoadedData) {
            loadPoints(triggeredByUser = false, silentRefresh = true)
        }
    }

    override fun onPause() {
        uiHandler.removeCallbacks(autoRefreshRunnable)
        super.onPause()
    }

    private fun loadPoints(triggeredByUser: Boolean, silentRefresh: Boolean) {
        if (isLoading) return
        isLoading = true
        // The full-screen overlay is only used for the very first, non-interactive load.
        val shouldShowOverlay = !hasLoadedData && !triggeredByUser && !silentRefresh
        if (shouldShowOverlay) {
            setLoadingVisible(true)
        } else if (!silentRefresh) {
            if (!swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = true
            }
        }
        statusText.visibility = View.GONE

        thread {
            // runCatching turns any exception from the network call into a failed Result, so the
            // worker thread never throws.
            val result = runCatching { CourierMobileApi.fetchPoints(userId) }

            runOnUiThread {
                isLoading = false
                // isLoading is cleared first so the flag is reset even when the views are no
                // longer touched after destruction.
                if (isDestroyed) return@runOnUiThread
                if (shouldShowOverlay) {
                    setLoadingVisible(false)
                }
                if (!silentRefresh) {
                    swipeRefresh.isRefreshing = false
                }

                result.onSuccess { points ->
                    val nextStates = buildPointStates(points.items)
                    // Changes are only reported after an earlier successful load, so the first
                    // render never shows the notice.
                    val hasChanges = hasLoadedData && hasPointChanges(pointStates, nextStates)
                    pointStates = nextStates
                    renderPoints(points.items)
                    maybeShowConditionsUpdatedNotice(hasChanges)
                }

                result.onFailure {
                    val message = CourierErrorUi.message(this, it)
                    // An error before any data becomes a persistent status, a visible refresh
                    // shows it for 3 seconds, and a silent refresh discards it.
                    if (!hasLoadedData) {
                        statusText.visibility = View.VISIBLE
                        statusText.text = message
                    } else if (!silentRefresh) {
                        showTransientStatus(message)
                    } else {
                        statusText.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole list from scratch on every successful load, replacing earlier rows.
     */
    private fun renderPoints(points: List<CourierPointListItemDto>) {
        hasLoadedData = true
        itemsContainer.removeAllViews()
        if (points.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_points_empty)
            return
        }

        points.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_courier_point, itemsContainer, false)
            row.findViewById<TextView>(R.id.courierPointTitle).text = item.title
            row.findViewById<TextView>(R.id.courierPointDesc).text = item.descriptionShort
                ?: getString(R.string.courier_no_description)
            // availabilityNote wins over workingHoursShort, and the meta line is hidden when the
            // chosen text is null or blank.
            val metaText = item.availabilityNote ?: item.workingHoursShort
            val metaView = row.findViewById<TextView>(R.id.courierPointMeta)
            if (metaText.isNullOrBlank()) {
                metaView.visibility = View.GONE
            } else {
                metaView.visibility = View.VISIBLE
                metaView.text = metaText
            }
            row.findViewById<TextView>(R.id.courierPointAddress).text = item.address
            val priceChip = row.findViewById<TextView>(R.id.courierPointPrice)
            val price = item.currentDeliveryPriceTokens
            // A price of 0 still shows the chip; a null or negative price hides it. Unavailable
            // points get a greyed-out style.
            if (price != null && price >= 0) {
                priceChip.visibility = View.VISIBLE
                priceChip.text = priceChip.context.getString(R.string.courier_point_delivery_price_chip, price)
                if (item.isAvailable) {
                    priceChip.setBackgroundResource(R.drawable.bg_news_section_surface)
                    priceChip.setTextColor(0xFF334155.toInt())
                    TextViewCompat.setCompoundDrawableTintList(priceChip, ColorStateList.valueOf(0xFF0284C7.toInt()))
                } else {
                    priceChip.setBackgroundResource(R.drawable.bg_food_order_status_neutral)
                    priceChip.setTextColor(0xFF94A3B8.toInt())
                    TextViewCompat.setCompoundDrawableTintList(priceChip, ColorStateList.valueOf(0xFF94A3B8.toInt()))
                }
            } else {
                priceChip.visibility = View.GONE
            }
            val badge = row.findViewById<TextView>(R.id.courierPointStatusBadge)
            // The label from the item is preferred, with a local available or unavailable string
            // used when it is null.
            badge.text = item.availabilityLabel
                ?: if (item.isAvailable) getString(R.string.courier_point_available) else getString(R.string.courier_point_unavailable)
            badge.setBackgroundResource(
                if (item.isAvailable) R.drawable.bg_food_status_open else R.drawable.bg_food_status_closed
            )
            Glide.with(this)
                .load(NewsApi.resolveMediaUrl(item.imageUrl))
                .placeholder(R.drawable.ic_tile_courier)
                .fallback(R.drawable.ic_tile_courier)
                .error(R.drawable.ic_tile_courier)
                .centerCrop()
                .into(row.findViewById<ImageView>(R.id.courierPointImage))
            // Passes both the user id and the point id; the point id uses a literal key, not a
            // constant.
            row.setOnClickListener {
                val intent = Intent(this, CourierPointDetailActivity::class.java)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra("courier_point_id", item.id)
                startActivity(intent)
            }
            itemsContainer.addView(row)
        }
    }

    private fun setLoadingVisible(visible: Boolean) {
        loadingOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        // INVISIBLE keeps the content laid out under the overlay, and the spinner is stopped so
        // two indicators never show together.
        contentView.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        if (visible) {
            loadingText.text = getString(R.string.courier_loading)
            swipeRefresh.isRefreshing = false
        }
    }

    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
        private const val STATUS_HIDE_DELAY_MS = 3_000L
        private const val UPDATED_NOTICE_THROTTLE_MS = 20_000L
    }

    /**
     * LinkedHashMap keeps list order; if an id appears twice, its last entry wins.
     */
    private fun buildPointStates(points: List<CourierPointListItemDto>): Map<Int, PointState> {
        val map = LinkedHashMap<Int, PointState>()
        points.forEach { point ->
            map[point.id] = PointState(
                isAvailable = point.isAvailable,
                currentDeliveryPriceTokens = point.currentDeliveryPriceTokens
            )
        }
        return map
    }

    private fun hasPointChanges(
        oldStates: Map<Int, PointState>,
        newStates: Map<Int, PointState>
    ): Boolean {
        // Example: old {1:(true,50)}, new {1:(false,50)}, same size, and entry 1 differs, so the
        // result is true. Replacing id 1 with id 2 also yields true, because oldStates[2] is null.
        if (oldStates.size != newStates.size) return true
        if (newStates.isEmpty()) return false
        return newStates.any { (id, item) -> oldStates[id] != item }
    }

    private fun maybeShowConditionsUpdatedNotice(hasChanges: Boolean) {
        if (!hasChanges) return
        val now = SystemClock.elapsedRealtime()
        // Example: a notice at 100000 ms, then a change at 115000 gives a gap of 15000, below
        // 20000, so it is skipped; a change at 125000 is shown.
        if (now - lastUpdatedNoticeAtMs < UPDATED_NOTICE_THROTTLE_MS) return
        lastUpdatedNoticeAtMs = now
        showTransientStatus(getString(R.string.courier_conditions_updated))
    }

    private fun showTransientStatus(message: String) {
        if (message.isBlank()) return
        statusText.text = message
        statusText.visibility = View.VISIBLE
        // Cancelling the pending hide gives the newest message its full 3 seconds.
        uiHandler.removeCallbacks(hideStatusRunnable)
        uiHandler.postDelayed(hideStatusRunnable, STATUS_HIDE_DELAY_MS)
    }

}
