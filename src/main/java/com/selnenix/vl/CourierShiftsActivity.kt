/*
 * Shows the signed-in courier's shifts as cards, with the total and unpaid reward numbers shown
 * above them. A row of filter buttons sets selectedMonth, restyles the buttons and calls
 * loadShifts. The buttons are one default option plus the current month and the five before it.
 * loadShifts fetches on a background thread and hands the result back to the UI thread, where a
 * generation counter drops any response that is no longer the latest. renderShifts inflates one
 * card per shift, and bindShift fills it with times in the display zone, a duration and a payout
 * badge. Without a positive user id, nothing is fetched and an auth dialog is shown instead.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread

class CourierShiftsActivity : AppCompatActivity() {
    private lateinit var filtersContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var shiftsContainer: LinearLayout
    private lateinit var totalValueText: TextView
    private lateinit var owedValueText: TextView

    /**
     * Keyed by DEFAULT_FILTER_KEY or by YearMonth.toString() (yyyy-MM). Insertion order matches
     * the on-screen order, and updateFilterButtons relies on these keys to find the active button.
     */
    private val filterButtons = linkedMapOf<String, Button>()
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val ruLocale = Locale.forLanguageTag("ru")
    private val monthFormatter = DateTimeFormatter.ofPattern("LLLL yyyy", ruLocale)
    /**
     * Timestamps that carry an offset or zone are converted into this zone before formatting.
     * Timestamps without a zone are shown as they are.
     */
    private val displayZoneId = ZoneId.of("Europe/Moscow")

    private var userId = 0
    private var selectedMonth: YearMonth? = null
    /**
     * Bumped on every loadShifts call. A background result whose captured value no longer matches
     * is ignored.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_shifts)
        WindowInsetsHelper.applyToContentRoot(this)

        // Zero or a negative value means no authenticated courier, which the check below and
        // loadShifts both test.
        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))

        filtersContainer = findViewById(R.id.courierShiftsFilters)
        statusText = findViewById(R.id.courierShiftsStatus)
        swipeRefresh = findViewById(R.id.courierShiftsSwipeRefresh)
        shiftsContainer = findViewById(R.id.courierShiftsContainer)
        totalValueText = findViewById(R.id.courierShiftsTotalValue)
        owedValueText = findViewById(R.id.courierShiftsOwedValue)

        findViewById<View>(R.id.courierShiftsBack).setOnClickListener { finish() }
        swipeRefresh.setOnRefreshListener { loadShifts() }

        // Filters are built before the auth check, so the button row exists even when nothing will
        // load.
        buildFilters()
        if (userId <= 0) {
            showStatus(getString(R.string.courier_auth_required))
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }

        loadShifts()
    }

    private fun buildFilters() {
        filtersContainer.removeAllViews()
        filterButtons.clear()

        addFilterButton(
            key = DEFAULT_FILTER_KEY,
            title = getString(R.string.courier_shifts_filter_default),
            selected = true
        ) {
            selectedMonth = null
            updateFilterButtons()
            loadShifts()
        }

        // Uses the device's default zone, not displayZoneId. Offsets 0 to 5 give six months,
        // newest first.
        val currentMonth = YearMonth.now()
        for (offset in 0 until 6) {
            val month = currentMonth.minusMonths(offset.toLong())
            val key = month.toString()
            // LLLL gives the standalone Russian month name in lowercase, so only its first
            // character is titlecased.
            val title = month.format(monthFormatter).replaceFirstChar { it.titlecase(ruLocale) }
            addFilterButton(
                key = key,
                title = title,
                selected = false
            ) {
                selectedMonth = month
                updateFilterButtons()
                loadShifts()
            }
        }
    }

    private fun addFilterButton(
        key: String,
        title: String,
        selected: Boolean,
        onClick: () -> Unit
    ) {
        val button = Button(this).apply {
            text = title
            isAllCaps = false
            textSize = 13f
            // This minimum is in raw pixels, while the actual height comes from dp(40) in the
            // layout params.
            minHeight = 40
            minWidth = 0
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { onClick() }
        }
        filterButtons[key] = button

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(40)
        ).apply {
            marginEnd = dp(8)
        }
        filtersContainer.addView(button, params)
        applyFilterStyle(button, selected)
    }

    private fun updateFilterButtons() {
        // A null month maps to the default key, so exactly one button ends up styled as active.
        val selectedKey = selectedMonth?.toString() ?: DEFAULT_FILTER_KEY
        filterButtons.forEach { (key, button) ->
            applyFilterStyle(button, key == selectedKey)
        }
    }

    private fun applyFilterStyle(button: Button, selected: Boolean) {
        button.setBackgroundResource(
            if (selected) R.drawable.bg_courier_history_filter_active else R.drawable.bg_courier_history_filter_idle
        )
        button.setTextColor(if (selected) 0xFFFFFFFF.toInt() else 0xFF1F4F86.toInt())
    }

    private fun loadShifts() {
        // Guards refreshes triggered by swipe when no user is resolved.
        if (userId <= 0) return
        swipeRefresh.isRefreshing = true
        statusText.visibility = View.GONE
        // Captured on the UI thread, so a later filter change cannot alter the request already in
        // flight.
        val monthValue = selectedMonth?.toString()
        // For example, if month A is tapped (generation 3) and then month B (generation 4), A's
        // late response sees 3 != 4 and is dropped.
        val generation = ++loadGeneration

        thread {
            // Any exception from the API call becomes a failure result instead of crashing the
            // worker thread.
            val result = runCatching {
                CourierMobileApi.fetchMyShifts(
                    userId = userId,
                    month = monthValue,
                    limit = 200
                )
            }
            runOnUiThread {
                // Only the most recent request updates the screen.
                if (generation != loadGeneration) return@runOnUiThread
                // Only the newest request clears the spinner, so it keeps spinning while a newer
                // fetch is still running.
                swipeRefresh.isRefreshing = false
                result.onSuccess { page ->
                    renderShifts(page)
                }.onFailure { error ->
                    showStatus(CourierErrorUi.message(this, error))
                }
            }
        }
    }

    private fun renderShifts(page: CourierShiftPageDto) {
        // Old cards are cleared and the summary values are set even when the page has no items.
        shiftsContainer.removeAllViews()
        totalValueText.text = page.summary.totalRewardTokens.toString()
        owedValueText.text = page.summary.unpaidRewardTokens.toString()

        if (page.items.isEmpty()) {
            val emptyView = TextView(this).apply {
                text = getString(R.string.courier_shifts_empty)
                setTextColor(0xFF64748B.toInt())
                textSize = 14f
                setBackgroundResource(R.drawable.bg_courier_card)
                setPadding(dp(14), dp(18), dp(14), dp(18))
            }
            shiftsContainer.addView(
                emptyView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            return
        }

        page.items.forEachIndexed { index, shift ->
            val view = layoutInflater.inflate(R.layout.item_courier_shift, shiftsContainer, false)
            bindShift(view, shift)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Spacing goes only between cards, not above the first one.
            if (index > 0) {
                params.topMargin = dp(10)
            }
            if (index == page.items.lastIndex) {
                params.bottomMargin = dp(2)
            }
            shiftsContainer.addView(view, params)
        }
    }

    private fun bindShift(row: View, item: CourierShiftDto) {
        val date = row.findViewById<TextView>(R.id.courierShiftDate)
        val payoutBadge = row.findViewById<TextView>(R.id.courierShiftPayoutBadge)
        val reward = row.findViewById<TextView>(R.id.courierShiftReward)
        val time = row.findViewById<TextView>(R.id.courierShiftTime)
        val stats = row.findViewById<TextView>(R.id.courierShiftStats)

        date.text = formatDate(item.startedAt)
        reward.text = item.shiftRewardTokens.toString()
        time.text = buildShiftTime(item)
        stats.text = getString(
            R.string.courier_shifts_stats_format,
            item.jobsCompleted,
            item.jobsCanceled,
            item.offersReceived,
            item.offersAccepted
        )

        // Normalized, so case and surrounding spaces do not matter. Any value other than paid or
        // on_review, including an empty one, is styled as pending.
        val status = item.payoutStatus.trim().lowercase()
        // Non-blank badge text from the server wins. Otherwise a localized label is picked from
        // the normalized status.
        val badgeText = item.payoutBadge?.trim().orEmpty().ifBlank {
            when (status) {
                "paid" -> getString(R.string.courier_shifts_status_paid)
                "on_review" -> getString(R.string.courier_shifts_status_review)
                else -> getString(R.string.courier_shifts_status_pending)
            }
        }
        payoutBadge.text = badgeText
        when (status) {
            "paid" -> {
                payoutBadge.setBackgroundResource(R.drawable.bg_courier_status_paid)
                payoutBadge.setTextColor(0xFF166534.toInt())
            }
            "on_review" -> {
                payoutBadge.setBackgroundResource(R.drawable.bg_courier_status_review)
                payoutBadge.setTextColor(0xFF1D4ED8.toInt())
            }
            else -> {
                payoutBadge.setBackgroundResource(R.drawable.bg_courier_status_pending)
                payoutBadge.setTextColor(0xFF92400E.toInt())
            }
        }
    }

    private fun buildShiftTime(item: CourierShiftDto): String {
        val from = formatTimeOnly(item.startedAt)
        // An active shift has no real end, so the now string takes the place of the end time.
        val to = if (item.isActive) {
            getString(R.string.courier_shifts_now)
        } else {
            formatTimeOnly(item.endedAt)
        }
        val duration = formatDuration(item.durationSec)
        // A blank duration is filtered out. For example, 09:00 to 17:30 with durationSec 30600
        // gives "09:00-17:30 • " followed by the 8-hours-30-minutes text, while a null duration
        // leaves only "09:00-17:30".
        return listOf("$from-$to", duration)
            .filter { it.isNotBlank() && it != "-" }
            .joinToString(" • ")
    }

    private fun formatDate(raw: String?): String {
        // An unparsable but non-blank raw string is shown unchanged. A null or blank value becomes
        // "-".
        val parsed = parseDateTime(raw) ?: return raw?.takeIf { it.isNotBlank() } ?: "-"
        return parsed.format(dateTimeFormatter)
    }

    private fun formatTimeOnly(raw: String?): String {
        // The fallback keeps the first five characters of the raw text, which suits values that
        // already begin with HH:mm.
        val parsed = parseDateTime(raw) ?: return raw?.takeIf { it.isNotBlank() }?.take(5) ?: "-"
        return parsed.format(DateTimeFormatter.ofPattern("HH:mm"))
    }

    private fun parseDateTime(raw: String?): LocalDateTime? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        return try {
            // Order matters. Strings with an offset (such as Z or +03:00) are shifted into the
            // display zone first, then strings carrying a zone region id are tried. A plain local
            // timestamp is taken as already being display time. If all three attempts fail, the
            // result is null.
            OffsetDateTime.parse(text).atZoneSameInstant(displayZoneId).toLocalDateTime()
        } catch (_: Throwable) {
            try {
                ZonedDateTime.parse(text).withZoneSameInstant(displayZoneId).toLocalDateTime()
            } catch (_: Throwable) {
                try {
                    LocalDateTime.parse(text)
                } catch (_: Throwable) {
                    null
                }
            }
        }
    }

    private fun formatDuration(durationSec: Int?): String {
        // A null duration returns an empty string so buildShiftTime omits it, and negative values
        // are clamped to zero.
        val safeSeconds = durationSec?.toLong()?.coerceAtLeast(0) ?: return ""
        val duration = Duration.ofSeconds(safeSeconds)
        val hours = duration.toHours()
        // This is the minutes left over after whole hours. For example, 3725 s gives 1 h and 2
        // min, dropping the 5 s. 59 s gives 0 and 0, so an empty string is returned.
        val minutes = duration.minusHours(hours).toMinutes()
        return when {
            hours > 0L -> getString(R.string.courier_shifts_duration_hours_minutes, hours, minutes)
            minutes > 0L -> getString(R.string.courier_shifts_duration_minutes, minutes)
            else -> ""
        }
    }

    private fun showStatus(message: String) {
        statusText.visibility = View.VISIBLE
        // Error messages that come out blank are replaced with the generic network error text.
        statusText.text = message.ifBlank { getString(R.string.courier_network_error) }
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero. For example, 14 at density 2.75 gives 38.5, which becomes 38.
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Intent extra under which callers pass the user id. It is resolved through
         * CourierFlowSupport in onCreate.
         */
        const val EXTRA_USER_ID = "courier_user_id"
        private const val DEFAULT_FILTER_KEY = "default"
    }
}
