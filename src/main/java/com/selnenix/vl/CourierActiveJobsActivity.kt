/*
 * Shows a courier's active delivery jobs, split into today, tomorrow and other by the pickup date
 * in each pickup point's own time zone. loadActiveJobs fetches on a worker thread, keeps only
 * statuses in ACTIVE_JOB_STATUSES and stores them in activeItems. renderRequests rebuilds every
 * card from that list when a load finishes, when the filter changes and on a one-minute timer. One
 * timestamp parser feeds the bucket, the sort order, the schedule label and the overdue state, so
 * they all agree. isLoading and hasLoadedOnce gate both the loader and the timed redraw.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.comparisons.thenBy
import kotlin.concurrent.thread

class CourierActiveJobsActivity : AppCompatActivity() {
    /**
     * Zero or less means no known user: onCreate shows the sign-in prompt and loadActiveJobs
     * refuses to run.
     */
    private var userId: Int = 0
    /**
     * Set before the worker thread starts and cleared on the UI thread, so a second request or a
     * timer redraw cannot overlap a fetch in flight.
     */
    private var isLoading = false
    /**
     * Separates the first load, which hides everything behind the loading block, from later loads,
     * which keep the list on screen; the timer also waits for it.
     */
    private var hasLoadedOnce = false

    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var loadingBlock: View
    private lateinit var contentBlock: View
    private lateinit var requestsContainer: LinearLayout
    private lateinit var filterTodayBtn: TextView
    private lateinit var filterTomorrowBtn: TextView
    private lateinit var filterOtherBtn: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var listScroll: ScrollView

    /**
     * Holds one of FILTER_TODAY, FILTER_TOMORROW or FILTER_OTHER and starts on today.
     */
    private var selectedFilter: String = FILTER_TODAY
    /**
     * Already limited to active statuses; renderRequests filters and sorts copies of this list and
     * never changes it.
     */
    private var activeItems: List<CourierRequestSummaryDto> = emptyList()
    /**
     * Timestamps that carry no offset or zone are read as wall-clock time in this zone.
     */
    private val serverZoneId = ZoneId.of("Europe/Moscow")
    private val serverDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws once a minute so countdowns and the overdue state move on without a refetch. It
     * reposts itself even when it skips the redraw, so the cycle runs until onPause removes it.
     */
    private val timerTickRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed && hasLoadedOnce && !isLoading) {
                renderRequests()
            }
            uiHandler.postDelayed(this, 60_000L)
        }
    }

    /**
     * label is the schedule text and state the countdown or overdue line, where null hides it;
     * isOverdue switches the card background and the state colour.
     */
    private data class PickupTiming(
        val label: String,
        val state: String?,
        val isOverdue: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_active_jobs)
        WindowInsetsHelper.applyToContentRoot(this)

        userId = CourierFlowSupport.resolveUserId(
            this,
            intent.getIntExtra(EXTRA_USER_ID, 0),
        )

        statusText = findViewById(R.id.courierActiveJobsStatus)
        summaryText = findViewById(R.id.courierActiveJobsSummary)
        loadingBlock = findViewById(R.id.courierActiveJobsLoadingBlock)
        contentBlock = findViewById(R.id.courierActiveJobsContentBlock)
        requestsContainer = findViewById(R.id.courierActiveJobsContainer)
        filterTodayBtn = findViewById(R.id.courierActiveJobsFilterTodayBtn)
        filterTomorrowBtn = findViewById(R.id.courierActiveJobsFilterTomorrowBtn)
        filterOtherBtn = findViewById(R.id.courierActiveJobsFilterOtherBtn)
        swipeRefresh = findViewById(R.id.courierActiveJobsSwipeRefresh)
        listScroll = findViewById(R.id.courierActiveJobsScroll)

        findViewById<View>(R.id.courierActiveJobsBack).setOnClickListener { finish() }
        filterTodayBtn.setOnClickListener { selectFilter(FILTER_TODAY) }
        filterTomorrowBtn.setOnClickListener { selectFilter(FILTER_TOMORROW) }
        filterOtherBtn.setOnClickListener { selectFilter(FILTER_OTHER) }
        swipeRefresh.setOnRefreshListener {
            loadActiveJobs(fromSwipe = true)
        }
        /**
         * Reports that the child can still scroll up whenever the ScrollView is not at its top, so
         * pull-to-refresh only starts from the top of the list.
         */
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            listScroll.scrollY > 0
        }

        /**
         * Without a user the screen stays in content mode with a sign-in message and refresh
         * turned off, and it returns before any load starts.
         */
        if (userId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_auth_required)
            summaryText.text = getString(R.string.courier_active_jobs_summary, 0)
            loadingBlock.visibility = View.GONE
            contentBlock.visibility = View.VISIBLE
            swipeRefresh.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }

        updateFilterButtons()
        summaryText.text = getString(R.string.courier_active_jobs_summary, 0)
        loadActiveJobs(fromSwipe = false)
    }

    override fun onResume() {
        super.onResume()
        // Removing first leaves exactly one pending tick, even if onResume runs again without an
        // onPause in between.
        uiHandler.removeCallbacks(timerTickRunnable)
        uiHandler.postDelayed(timerTickRunnable, 60_000L)
    }

    override fun onPause() {
        // Stops the ticks while paused, so no redraws happen off screen.
        uiHandler.removeCallbacks(timerTickRunnable)
        super.onPause()
    }

    private fun loadActiveJobs(fromSwipe: Boolean) {
        if (userId <= 0 || isLoading) return
        isLoading = true
        // The first non-swipe load hides the content behind the loading block. A swipe or any
        // later load keeps the current list visible, and only a swipe shows the spinner.
        if (!hasLoadedOnce && !fromSwipe) {
            loadingBlock.visibility = View.VISIBLE
            contentBlock.visibility = View.GONE
            swipeRefresh.isRefreshing = false
        } else {
            loadingBlock.visibility = View.GONE
            contentBlock.visibility = View.VISIBLE
            if (fromSwipe) {
                swipeRefresh.isRefreshing = true
            }
        }
        statusText.visibility = View.GONE

        thread {
            val result = runCatching {
                // Asks the server with the "all" filter, then keeps only the active statuses here
                // on the client.
                CourierMobileApi.fetchMyJobs(userId, "all").items.filter { isActiveJobStatus(it.status) }
            }
            // Results go back to the UI thread, where all views and state fields are read and
            // written.
            runOnUiThread {
                isLoading = false
                swipeRefresh.isRefreshing = false
                result.onSuccess { items ->
                    hasLoadedOnce = true
                    activeItems = items
                    loadingBlock.visibility = View.GONE
                    contentBlock.visibility = View.VISIBLE
                    renderRequests()
                }
                // On failure the previous activeItems and cards stay in place, and the error text
                // is shown above them.
                result.onFailure { error ->
                    loadingBlock.visibility = View.GONE
                    contentBlock.visibility = View.VISIBLE
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    private fun selectFilter(filter: String) {
        // Tapping the filter that is already selected does nothing.
        if (selectedFilter == filter) return
        selectedFilter = filter
        updateFilterButtons()
        renderRequests()
    }

    private fun updateFilterButtons() {
        applyFilterBtnState(filterTodayBtn, selectedFilter == FILTER_TODAY)
        applyFilterBtnState(filterTomorrowBtn, selectedFilter == FILTER_TOMORROW)
        applyFilterBtnState(filterOtherBtn, selectedFilter == FILTER_OTHER)
    }

    private fun applyFilterBtnState(button: TextView, selected: Boolean) {
        // The selected button is disabled so it cannot be tapped again. Alpha is forced to 1 so
        // the disabled button does not look faded.
        button.isEnabled = !selected
        button.alpha = 1f
        button.setTextColor(if (selected) 0xFFFFFFFF.toInt() else 0xFF1F4F86.toInt())
        button.setBackgroundResource(
            if (selected) R.drawable.bg_courier_history_filter_active else R.drawable.bg_courier_history_filter_idle,
        )
    }

    private fun renderRequests() {
        // The count covers all active items, not only those in the selected bucket.
        summaryText.text = getString(R.string.courier_active_jobs_summary, activeItems.size)
        requestsContainer.removeAllViews()

        // Sorts by pickup instant, earliest first, with ties broken by id. An item whose schedule
        // cannot be parsed always lands in the other bucket and sorts after every scheduled item
        // there, as Long.MAX_VALUE, so unscheduled ids 7 and 3 appear last as 3, then 7.
        val filtered = activeItems
            .filter { item ->
                when (selectedFilter) {
                    FILTER_TODAY -> resolveBucket(item) == FILTER_TODAY
                    FILTER_TOMORROW -> resolveBucket(item) == FILTER_TOMORROW
                    else -> resolveBucket(item) == FILTER_OTHER
                }
            }
            .sortedWith(
                compareBy<CourierRequestSummaryDto> { resolveSortTimestamp(it) ?: Long.MAX_VALUE }
                    .thenBy { it.id },
            )

        // A bucket with no matches shows a single hint line in place of the cards.
        if (filtered.isEmpty()) {
            val empty = makeHintText(getString(R.string.courier_active_jobs_empty_filtered))
            requestsContainer.addView(empty)
            return
        }

        filtered.forEach { item ->
            val card = layoutInflater.inflate(
                R.layout.item_courier_active_job,
                requestsContainer,
                false,
            )
            val title = card.findViewById<TextView>(R.id.courierActiveJobTitle)
            val rewardRow = card.findViewById<LinearLayout>(R.id.courierActiveJobRewardRow)
            val rewardValue = card.findViewById<TextView>(R.id.courierActiveJobRewardValue)
            bindJobHeader(title, rewardRow, rewardValue, item)

            val status = card.findViewById<TextView>(R.id.courierActiveJobStatus)
            CourierStatusUi.applyRequestStyle(status, item.status)

            val point = card.findViewById<TextView>(R.id.courierActiveJobPoint)
            point.text = getString(
                R.string.courier_request_point_label,
                item.pickupPoint?.title ?: getString(R.string.courier_request_point_unknown),
            )

            val pickupAt = card.findViewById<TextView>(R.id.courierActiveJobPickupAt)
            val pickupState = card.findViewById<TextView>(R.id.courierActiveJobPickupState)
            // The same timing result picks the card background, the pickup line and the colour of
            // the state line.
            val timing = buildPickupTiming(item)
            card.setBackgroundResource(
                if (timing.isOverdue) {
                    R.drawable.bg_community_feed_card_overdue
                } else {
                    R.drawable.bg_community_feed_card
                },
            )
            pickupAt.text = getString(R.string.courier_active_jobs_pickup_at, timing.label)
            pickupState.text = timing.state
            // state is null only when the item has no parsable schedule, so the countdown line is
            // hidden just for ASAP jobs.
            pickupState.visibility = if (timing.state == null) View.GONE else View.VISIBLE
            pickupState.setTextColor(
                if (timing.isOverdue) 0xFFDC2626.toInt() else 0xFF64748B.toInt(),
            )

            card.findViewById<TextView>(R.id.courierActiveJobAddress).text =
                formatAddressLine(item.deliveryAddress)

            // Opens the job screen with the same user id extra and this request's id.
            card.setOnClickListener {
                startActivity(
                    Intent(this, CourierJobActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("courier_request_id", item.id),
                )
            }
            requestsContainer.addView(card)
        }
    }

    private fun bindJobHeader(
        titleView: TextView,
        rewardRow: View,
        rewardValueView: TextView,
        item: CourierRequestSummaryDto,
    ) {
        // The reward prefers courierRewardTokens and falls back to chargedTokens. The row is
        // hidden when both are null or the chosen value is zero or negative, while the title never
        // includes the reward.
        val amount = item.courierRewardTokens ?: item.chargedTokens
        titleView.text = getString(R.string.courier_active_jobs_item_title_no_reward, item.id)
        if (amount != null && amount > 0) {
            rewardRow.visibility = View.VISIBLE
            rewardValueView.text = String.format("%d", amount)
        } else {
            rewardRow.visibility = View.GONE
        }
    }

    /**
     * Bolds the label up to and including the first colon, so "Address: 5 Main St" bolds
     * "Address:". With no colon in the formatted text, nothing is bolded.
     */
    private fun formatAddressLine(address: String?): SpannableString {
        val full = getString(R.string.courier_request_delivery_address_label, address)
        val separatorIdx = full.indexOf(':')
        val boldEnd = if (separatorIdx >= 0) separatorIdx + 1 else 0
        val spannable = SpannableString(full)
        if (boldEnd > 0) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                boldEnd,
                0,
            )
        }
        return spannable
    }

    private fun makeHintText(value: String): TextView {
        return TextView(this).apply {
            text = value
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            // Padding values are raw pixels, not dp.
            setPadding(0, 8, 0, 8)
        }
    }

    /**
     * Compares the pickup date with today, both taken in the pickup city's zone, so the buckets
     * follow that city's midnight and not the device's. An unparsable schedule falls into other.
     */
    private fun resolveBucket(item: CourierRequestSummaryDto): String {
        val zone = resolveZone(item.pickupPoint?.serviceCityTimezone)
        val pickup = parseToLocalDateTime(item.scheduledFor, zone) ?: return FILTER_OTHER
        val pickupDate = pickup.toLocalDate()
        val today = LocalDate.now(zone)
        return when (pickupDate) {
            today -> FILTER_TODAY
            today.plusDays(1) -> FILTER_TOMORROW
            else -> FILTER_OTHER
        }
    }

    private fun resolveSortTimestamp(item: CourierRequestSummaryDto): Long? {
        val zone = resolveZone(item.pickupPoint?.serviceCityTimezone)
        val pickup = parseToLocalDateTime(item.scheduledFor, zone) ?: return null
        // Turning the local time back into an absolute instant puts items from cities in different
        // zones on one timeline for sorting.
        return pickup.atZone(zone).toInstant().toEpochMilli()
    }

    private fun formatScheduleLabel(item: CourierRequestSummaryDto): String {
        val zone = resolveZone(item.pickupPoint?.serviceCityTimezone)
        val pickup = parseToLocalDateTime(item.scheduledFor, zone)
            ?: return getString(R.string.courier_active_jobs_no_schedule)
        val pickupDate = pickup.toLocalDate()
        // Uses a 24-hour, zero-padded time. Days other than today and tomorrow become day.month
        // with a bullet, e.g. the 5th of March at 9:07 gives "05.03 • 09:07".
        val pickupTime = String.format("%02d:%02d", pickup.hour, pickup.minute)
        val today = LocalDate.now(zone)
        return when (pickupDate) {
            today -> getString(R.string.courier_date_today, pickupTime)
            today.plusDays(1) -> getString(R.string.courier_date_tomorrow, pickupTime)
            else -> String.format("%02d.%02d • %s", pickupDate.dayOfMonth, pickupDate.monthValue, pickupTime)
        }
    }

    private fun buildPickupTiming(item: CourierRequestSummaryDto): PickupTiming {
        val zone = resolveZone(item.pickupPoint?.serviceCityTimezone)
        val pickup = parseToLocalDateTime(item.scheduledFor, zone)
            ?: return PickupTiming(
                getString(R.string.courier_active_jobs_pickup_asap),
                null,
                false,
            )
        val pickupAt = formatScheduleLabel(item)
        val now = ZonedDateTime.now(zone)
        val pickupAtZoned = pickup.atZone(zone)
        // toMinutes truncates toward zero, so a pickup only 30 seconds past still gives 0 and is
        // not overdue yet. The card turns overdue about a minute after the scheduled time.
        val minutesUntilPickup = Duration.between(now, pickupAtZoned).toMinutes()
        if (minutesUntilPickup < 0) {
            return PickupTiming(
                label = pickupAt,
                state = getString(R.string.courier_active_jobs_pickup_overdue),
                isOverdue = true,
            )
        }
        val remainingLabel = formatRemainingMinutes(minutesUntilPickup)
        return PickupTiming(
            label = pickupAt,
            state = getString(R.string.courier_active_jobs_pickup_eta, remainingLabel),
            isOverdue = false,
        )
    }

    private fun formatRemainingMinutes(totalMinutesRaw: Long): String {
        // 135 minutes gives 2 and 15 in the hours-and-minutes text; 120 gives hours only; 45 or 0
        // gives minutes only.
        val totalMinutes = totalMinutesRaw.coerceAtLeast(0)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours > 0 && minutes > 0 -> getString(R.string.courier_active_jobs_eta_hours_minutes, hours, minutes)
            hours > 0 -> getString(R.string.courier_active_jobs_eta_hours, hours)
            else -> getString(R.string.courier_active_jobs_eta_minutes, minutes)
        }
    }

    // Tries offset, zoned, ISO local and server-format timestamps; local ones are read in the server zone.
    private fun parseToLocalDateTime(raw: String?, zoneId: ZoneId): LocalDateTime? {
        // A literal "null" string, in any letter case, counts as missing, like a blank value.
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null

        // The first format that parses wins: offset, then zoned, then ISO local, then the server
        // pattern with a space. If all four fail, the result is null.
        return runCatching {
            OffsetDateTime.parse(value).atZoneSameInstant(zoneId).toLocalDateTime()
        }.getOrNull()
            ?: runCatching {
                ZonedDateTime.parse(value).withZoneSameInstant(zoneId).toLocalDateTime()
            }.getOrNull()
            ?: runCatching {
                // A local time is taken as Moscow wall-clock time and moved into the pickup zone,
                // so 12:00 becomes 14:00 for a zone two hours ahead of Moscow.
                LocalDateTime.parse(value).atZone(serverZoneId).withZoneSameInstant(zoneId).toLocalDateTime()
            }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(value, serverDateTimeFormatter)
                    .atZone(serverZoneId)
                    .withZoneSameInstant(zoneId)
                    .toLocalDateTime()
            }.getOrNull()
    }

    /**
     * A blank id, or one that ZoneId.of rejects by throwing, falls back to Europe/Moscow.
     */
    private fun resolveZone(timezoneRaw: String?): ZoneId {
        val value = timezoneRaw?.trim().orEmpty()
        if (value.isBlank()) return ZoneId.of("Europe/Moscow")
        return runCatching { ZoneId.of(value) }.getOrElse { ZoneId.of("Europe/Moscow") }
    }

    private fun isActiveJobStatus(status: String?): Boolean {
        // Case and surrounding whitespace are ignored, and a null status is never active.
        val normalized = status?.trim()?.lowercase().orEmpty()
        return normalized in ACTIVE_JOB_STATUSES
    }

    companion object {
        /**
         * The same key is read in onCreate and passed on to CourierJobActivity.
         */
        const val EXTRA_USER_ID = "courier_user_id"
        private const val FILTER_TODAY = "today"
        private const val FILTER_TOMORROW = "tomorrow"
        private const val FILTER_OTHER = "other"
        private val ACTIVE_JOB_STATUSES = setOf(
            "accepted",
            "to_pickup",
            "arrived_pickup",
            "picked_up",
            "on_the_way",
        )
    }
}
