/*
 * Shows a courier's job history by fetching all of the courier's jobs once on a background thread
 * and then filtering that cached list on the device. The filter is the selected period: today, a
 * rolling week or the current month. The cached list is kept in allItems. Switching period only
 * re-renders from it, while swipe-to-refresh fetches again. Each render rebuilds the summary
 * counts, the payout total and one tappable row per job, and each row opens CourierJobActivity.
 * Period checks are made in the pickup point's service-city time zone, and a non-positive user id
 * stops all loading.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread

class CourierJobHistoryActivity : AppCompatActivity() {
    companion object {
        /**
         * This key is also reused when launching CourierJobActivity from a row, so both screens
         * read the same extra name.
         */
        const val EXTRA_USER_ID = "courier_user_id"
        private const val PERIOD_TODAY = "today"
        private const val PERIOD_WEEK = "week"
        private const val PERIOD_MONTH = "month"
    }

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var requestsContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var payoutValueText: TextView
    private lateinit var periodTodayBtn: Button
    private lateinit var periodWeekBtn: Button
    private lateinit var periodMonthBtn: Button

    /**
     * Any value at or below zero counts as no user; both onCreate and loadHistory refuse to load
     * in that case.
     */
    private var userId: Int = 0
    private var selectedPeriod: String = PERIOD_TODAY
    /**
     * Holds the last successful fetch; a failed fetch leaves it, and the rows already on screen,
     * unchanged.
     */
    private var allItems: List<CourierRequestSummaryDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_job_history)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra defaults to 0, and the value passes through
        // CourierFlowSupport.resolveUserId before the check below.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        statusText = findViewById(R.id.courierJobHistoryStatus)
        summaryText = findViewById(R.id.courierJobHistorySummary)
        payoutValueText = findViewById(R.id.courierJobHistoryPayoutValue)
        swipeRefresh = findViewById(R.id.courierJobHistorySwipeRefresh)
        requestsContainer = findViewById(R.id.courierJobHistoryContainer)
        periodTodayBtn = findViewById(R.id.courierJobHistoryPeriodTodayBtn)
        periodWeekBtn = findViewById(R.id.courierJobHistoryPeriodWeekBtn)
        periodMonthBtn = findViewById(R.id.courierJobHistoryPeriodMonthBtn)

        findViewById<View>(R.id.courierJobHistoryBack).setOnClickListener { finish() }
        swipeRefresh.setOnRefreshListener { loadHistory() }

        periodTodayBtn.setOnClickListener { selectPeriod(PERIOD_TODAY) }
        periodWeekBtn.setOnClickListener { selectPeriod(PERIOD_WEEK) }
        periodMonthBtn.setOnClickListener { selectPeriod(PERIOD_MONTH) }

        // Without a user, the counters show zeros, pull-to-refresh is disabled and the method
        // returns before loadHistory, so no request is ever sent.
        if (userId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_auth_required)
            summaryText.text = getString(R.string.courier_job_history_summary, 0, 0, 0)
            payoutValueText.text = getString(R.string.courier_job_history_payout_value, 0)
            swipeRefresh.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }
        summaryText.text = getString(R.string.courier_job_history_summary, 0, 0, 0)
        payoutValueText.text = getString(R.string.courier_job_history_payout_value, 0)
        // Needed because selectedPeriod already starts as today, so selectPeriod would return
        // early and never style the buttons.
        updatePeriodButtons()
        loadHistory()
    }

    private fun loadHistory() {
        if (userId <= 0) {
            return
        }
        // When the swipe gesture itself started the refresh, the spinner is already on and is left
        // as is.
        if (!swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }
        statusText.visibility = View.GONE
        // The network call runs off the main thread, and runOnUiThread brings both outcomes back
        // to the thread that may touch views.
        thread {
            val result = runCatching {
                CourierMobileApi.fetchMyJobs(userId = userId, status = "all")
            }
            runOnUiThread {
                swipeRefresh.isRefreshing = false
                result.onSuccess { response ->
                    allItems = response.items
                    renderRequests()
                }
                result.onFailure { error ->
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    private fun selectPeriod(period: String) {
        // Repeated taps on the active period do nothing; the active button is also disabled in
        // applyFilterBtnState.
        if (selectedPeriod == period) {
            return
        }
        selectedPeriod = period
        updatePeriodButtons()
        renderRequests()
    }

    private fun updatePeriodButtons() {
        applyFilterBtnState(periodTodayBtn, selectedPeriod == PERIOD_TODAY)
        applyFilterBtnState(periodWeekBtn, selectedPeriod == PERIOD_WEEK)
        applyFilterBtnState(periodMonthBtn, selectedPeriod == PERIOD_MONTH)
    }

    private fun applyFilterBtnState(button: Button, isSelected: Boolean) {
        // The active button is disabled so it cannot be tapped again, and its alpha is reset to 1
        // whatever its enabled state.
        button.isEnabled = !isSelected
        button.alpha = 1f
        button.setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFF1F4F86.toInt())
        button.setBackgroundResource(
            if (isSelected) {
                R.drawable.bg_courier_history_filter_active
            } else {
                R.drawable.bg_courier_history_filter_idle
            }
        )
    }

    private fun renderRequests() {
        val filtered = allItems.filter { isItemInSelectedPeriod(it) }
        // Status is trimmed and lowercased with Locale.ROOT, so " Delivered " counts as finished.
        val finished = filtered.count { it.status.trim().lowercase(Locale.ROOT) == "delivered" }
        val canceled = filtered.count { it.status.trim().lowercase(Locale.ROOT) == "canceled" }

        summaryText.text = getString(R.string.courier_job_history_summary, filtered.size, finished, canceled)
        // Only delivered items add to the total, because rewardForPayout returns 0 for every other
        // status.
        val payoutTotal = filtered.sumOf { item ->
            rewardForPayout(item)
        }
        payoutValueText.text = getString(R.string.courier_job_history_payout_value, payoutTotal)

        // The whole list is rebuilt on each render, both after a fetch and after a period change.
        requestsContainer.removeAllViews()
        if (filtered.isEmpty()) {
            requestsContainer.addView(makeHintText(getString(R.string.courier_job_history_empty)))
            return
        }

        filtered.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.item_courier_request_summary, requestsContainer, false)
            itemView.findViewById<TextView>(R.id.courierRequestSummaryTitle).text =
                getString(R.string.courier_request_title, item.id)
            CourierStatusUi.applyRequestStyle(
                itemView.findViewById(R.id.courierRequestSummaryStatus),
                item.status
            )
            itemView.findViewById<TextView>(R.id.courierRequestSummaryCreatedAtBottom).apply {
                text = CourierFormatters.dateTime(item.createdAt, item.pickupPoint?.serviceCityTimezone)
            }
            itemView.findViewById<TextView>(R.id.courierRequestSummaryPoint).text = getString(
                R.string.courier_request_point_label,
                item.pickupPoint?.title ?: getString(R.string.courier_request_point_unknown)
            )
            itemView.findViewById<TextView>(R.id.courierRequestSummaryAddress).text = getString(
                R.string.courier_request_delivery_address_label,
                item.deliveryAddress
            )
            val payoutText = itemView.findViewById<TextView>(R.id.courierRequestSummaryPayout)
            // The per-row payout is hidden when it is 0. That covers non-delivered jobs and
            // delivered jobs whose reward is null or negative.
            val payoutValue = rewardForPayout(item)
            if (payoutValue > 0) {
                payoutText.visibility = View.VISIBLE
                payoutText.text = getString(
                    R.string.courier_job_history_item_payout,
                    payoutValue
                )
            } else {
                payoutText.visibility = View.GONE
            }
            itemView.setOnClickListener {
                startActivity(
                    Intent(this, CourierJobActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("courier_request_id", item.id)
                )
            }
            requestsContainer.addView(itemView)
        }
    }

    private fun rewardForPayout(item: CourierRequestSummaryDto): Int {
        val status = item.status.trim().lowercase(Locale.ROOT)
        if (status != "delivered") {
            return 0
        }
        // A null reward gives 0, and a negative one is clamped, so a reward of -5 is shown and
        // summed as 0.
        return item.courierRewardTokens?.coerceAtLeast(0) ?: 0
    }

    private fun isItemInSelectedPeriod(item: CourierRequestSummaryDto): Boolean {
        val zone = resolveServiceZone(item.pickupPoint?.serviceCityTimezone)
        // Items with no parseable timestamp are dropped from every period.
        val moment = resolveItemMoment(item, zone) ?: return false
        val now = LocalDateTime.now(zone)
        return when (selectedPeriod) {
            // Compares calendar days in the service zone, not 24-hour spans.
            PERIOD_TODAY -> moment.toLocalDate() == now.toLocalDate()
            // Rolling window of whole days, so 6 days 23 hours ago gives 6 and is kept, while
            // exactly 7 days gives 7 and is dropped. toDays truncates toward zero, so a moment
            // less than a day in the future gives 0 and is kept.
            PERIOD_WEEK -> Duration.between(moment, now).toDays() in 0..6
            PERIOD_MONTH -> {
                // The month runs from the 1st up to today inclusive, in the service zone's
                // calendar.
                val monthStart = now.toLocalDate().withDayOfMonth(1)
                !moment.toLocalDate().isBefore(monthStart) && !moment.toLocalDate().isAfter(now.toLocalDate())
            }
            else -> true
        }
    }

    private fun resolveItemMoment(item: CourierRequestSummaryDto, zone: ZoneId): LocalDateTime? {
        // The first value that parses wins, in this order. An item is therefore placed by its last
        // update when one is present, and by creation or schedule time otherwise.
        val candidates = listOf(item.updatedAt, item.createdAt, item.scheduledFor)
        candidates.forEach { value ->
            val parsed = parseDateTime(value, zone)
            if (parsed != null) {
                return parsed
            }
        }
        return null
    }

    // Tries an ISO offset timestamp first, then "yyyy-MM-dd HH:mm:ss", then a plain ISO date.
    private fun parseDateTime(raw: String?, zone: ZoneId): LocalDateTime? {
        // A literal "null" string, in any case, is treated the same as a missing value.
        val source = raw?.trim().orEmpty()
        if (source.isBlank() || source.equals("null", ignoreCase = true)) {
            return null
        }
        // Offset timestamps are converted to the service zone, so a +00:00 value moves three hours
        // later for a +03:00 zone. The two fallback formats carry no offset and are taken as local
        // time unchanged.
        val offsetAttempt = runCatching {
            OffsetDateTime.parse(source).atZoneSameInstant(zone).toLocalDateTime()
        }.getOrNull()
        if (offsetAttempt != null) {
            return offsetAttempt
        }
        val localAttempt = runCatching {
            LocalDateTime.parse(source, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }.getOrNull()
        if (localAttempt != null) {
            return localAttempt
        }
        return runCatching {
            // A date-only value is placed at midnight, so it still matches "today" for that date.
            LocalDate.parse(source).atStartOfDay()
        }.getOrNull()
    }

    /**
     * A blank id, or one that ZoneId.of rejects with an exception, falls back to the fixed
     * Europe/Moscow zone.
     */
    private fun resolveServiceZone(serviceTimezoneRaw: String?): ZoneId {
        val zoneId = serviceTimezoneRaw?.trim().orEmpty()
        if (zoneId.isBlank()) {
            return ZoneId.of("Europe/Moscow")
        }
        return runCatching { ZoneId.of(zoneId) }.getOrElse { ZoneId.of("Europe/Moscow") }
    }

    /**
     * Used for the empty-state line. setPadding takes raw pixels here, not density-independent
     * units.
     */
    private fun makeHintText(value: String): TextView {
        return TextView(this).apply {
            text = value
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            setPadding(0, 8, 0, 8)
        }
    }
}
