/*
 * Loads a partner user's points for a chosen date range and open/closed filter, shows summary
 * totals and one card per point, and opens a per-point deliveries screen when a card is tapped.
 * onCreate reads the user id and wires the filter chips. Each chip changes the filter state and
 * calls loadPoints. loadPoints restyles the chips, fetches on a background thread and posts the
 * result back to the UI thread. The filter fields are shared by the fetch, the chip highlighting
 * and the extras passed to the deliveries screen.
 */
package com.selnenix.vl

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class PartnerPointsActivity : AppCompatActivity() {
    companion object {
        /**
         * The caller must put a positive user id under this key, or the screen shows access denied
         * and never fetches.
         */
        const val EXTRA_USER_ID = "partner_points_user_id"
    }

    private var userId = 0
    /**
     * Holds "today", "7d", "month" or "custom"; any other value is highlighted as today.
     */
    private var preset = "today"
    /**
     * Holds "all", "open" or "closed"; "all" is sent to the API as no filter (null).
     */
    private var pointStatus = "all"
    /**
     * ISO date strings set only by the custom range picker; null whenever a fixed preset is
     * chosen.
     */
    private var customFrom: String? = null
    private var customTo: String? = null
    /**
     * Bumped on every load; each background fetch remembers its own value so only the newest
     * result is applied.
     */
    private var loadGeneration = 0

    private lateinit var todayButton: Button
    private lateinit var weekButton: Button
    private lateinit var monthButton: Button
    private lateinit var customButton: Button
    private lateinit var allButton: Button
    private lateinit var openButton: Button
    private lateinit var closedButton: Button
    private lateinit var statusText: TextView
    private lateinit var summaryCountText: TextView
    private lateinit var summaryMoneyText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_points)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing or negative extra becomes 0, which loadPoints treats as access denied.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        todayButton = findViewById(R.id.partnerPointsTodayBtn)
        weekButton = findViewById(R.id.partnerPointsWeekBtn)
        monthButton = findViewById(R.id.partnerPointsMonthBtn)
        customButton = findViewById(R.id.partnerPointsCustomBtn)
        allButton = findViewById(R.id.partnerPointsAllBtn)
        openButton = findViewById(R.id.partnerPointsOpenBtn)
        closedButton = findViewById(R.id.partnerPointsClosedBtn)
        statusText = findViewById(R.id.partnerPointsStatus)
        summaryCountText = findViewById(R.id.partnerPointsSummaryCount)
        summaryMoneyText = findViewById(R.id.partnerPointsSummaryMoney)
        listContainer = findViewById(R.id.partnerPointsList)

        findViewById<View>(R.id.partnerPointsBack).setOnClickListener { finish() }
        todayButton.setOnClickListener { setPreset("today") }
        weekButton.setOnClickListener { setPreset("7d") }
        monthButton.setOnClickListener { setPreset("month") }
        customButton.setOnClickListener { pickCustomRange() }
        allButton.setOnClickListener { setPointStatus("all") }
        openButton.setOnClickListener { setPointStatus("open") }
        closedButton.setOnClickListener { setPointStatus("closed") }

        loadPoints()
    }

    /**
     * Clears the custom dates so they are neither sent with the preset nor shown on the custom
     * chip.
     */
    private fun setPreset(nextPreset: String) {
        preset = nextPreset
        customFrom = null
        customTo = null
        loadPoints()
    }

    /**
     * Keeps the current date range and only swaps the status filter.
     */
    private fun setPointStatus(nextStatus: String) {
        pointStatus = nextStatus
        loadPoints()
    }

    /**
     * Chains two date dialogs: the first picks one end, the second opens on that date and picks
     * the other. min/max then orders them, so picking the 10th and then the 3rd gives a range from
     * the 3rd to the 10th.
     */
    private fun pickCustomRange() {
        val today = LocalDate.now()
        DatePickerDialog(
            this,
            { _, fromYear, fromMonth, fromDay ->
                val first = LocalDate.of(fromYear, fromMonth + 1, fromDay)
                // DatePickerDialog uses 0-based months, hence the +1 when reading a date and the
                // -1 when seeding one.
                DatePickerDialog(
                    this,
                    { _, toYear, toMonth, toDay ->
                        val second = LocalDate.of(toYear, toMonth + 1, toDay)
                        customFrom = minOf(first, second).toString()
                        customTo = maxOf(first, second).toString()
                        preset = "custom"
                        loadPoints()
                    },
                    first.year,
                    first.monthValue - 1,
                    first.dayOfMonth
                ).show()
            },
            today.year,
            today.monthValue - 1,
            today.dayOfMonth
        ).show()
    }

    private fun loadPoints() {
        // Returns before the chips are restyled or any request is made.
        if (userId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        bindFilterButtons()
        val generation = ++loadGeneration
        statusText.text = getString(R.string.partner_loading)
        // Summary and list are reset up front so figures from the previous filter are not shown
        // while loading.
        summaryCountText.text = "0"
        summaryMoneyText.text = "0"
        listContainer.removeAllViews()
        thread(start = true) {
            runCatching {
                // For a custom range the preset is sent as "today" together with the explicit
                // dates. Only the first 200 items from offset 0 are requested, and this screen
                // loads no further pages.
                CourierMobileApi.fetchPartnerPoints(
                    userId,
                    if (preset == "custom") "today" else preset,
                    pointStatus.takeIf { it != "all" },
                    customFrom,
                    customTo,
                    200,
                    0
                )
            }.also { result ->
                runOnUiThread {
                    // Results of a superseded load are dropped
                    if (generation != loadGeneration || isDestroyed) return@runOnUiThread
                    listContainer.removeAllViews()
                    result.onSuccess { page ->
                        summaryCountText.text = page.summary.deliveriesCount.toString()
                        summaryMoneyText.text = page.summary.chargedTokensTotal.toString()
                        statusText.text = getString(
                            R.string.partner_points_count_format,
                            page.total,
                            page.summary.openPoints,
                            page.summary.closedPoints
                        )
                        if (page.items.isEmpty()) addEmptyRow() else page.items.forEach(::addPointRow)
                    }
                    // On failure the summary stays at "0" and the list stays empty; the exception
                    // message is shown, or a generic string when it is null.
                    result.onFailure { error ->
                        statusText.text = error.message ?: getString(R.string.partner_load_error)
                    }
                }
            }
        }
    }

    private fun addPointRow(item: PartnerPointDto) {
        val view = layoutInflater.inflate(R.layout.item_partner_point, listContainer, false)
        val logo = view.findViewById<ImageView>(R.id.partnerPointLogo)
        view.findViewById<TextView>(R.id.partnerPointTitle).text = item.title
        // Falls back from a non-blank address to a non-blank service city name, then to city, then
        // to an empty string.
        view.findViewById<TextView>(R.id.partnerPointAddress).text =
            item.address?.takeIf { it.isNotBlank() } ?: item.serviceCityName?.takeIf { it.isNotBlank() } ?: item.city.orEmpty()
        view.findViewById<TextView>(R.id.partnerPointFreeCourierBadge).visibility =
            if (item.isFreeCourierSource) View.VISIBLE else View.GONE

        val statusBadge = view.findViewById<TextView>(R.id.partnerPointStatusBadge)
        // The badge text and background both follow isOpenNow, so the two always agree.
        statusBadge.text = getString(if (item.isOpenNow) R.string.partner_points_open_badge else R.string.partner_points_closed_badge)
        statusBadge.setBackgroundResource(if (item.isOpenNow) R.drawable.bg_food_status_open else R.drawable.bg_food_status_closed)

        view.findViewById<TextView>(R.id.partnerPointDeliveriesCount).text =
            getString(R.string.partner_points_card_deliveries_format, item.deliveriesCount)
        view.findViewById<TextView>(R.id.partnerPointDeliveriesTotal).text =
            getString(R.string.partner_points_card_total_format, item.chargedTokensTotal)

        // The logo URL is passed through NewsApi.resolveMediaUrl; the food tile icon is shown
        // while loading and when loading fails.
        Glide.with(logo)
            .load(NewsApi.resolveMediaUrl(item.logoUrl))
            .placeholder(R.drawable.ic_tile_food)
            .error(R.drawable.ic_tile_food)
            .centerCrop()
            .into(logo)

        view.setOnClickListener { openPointDeliveries(item) }
        listContainer.addView(view)
    }

    /**
     * Forwards the current date preset and custom dates so the deliveries screen uses the same
     * range; the open/closed filter is not forwarded. The dates are null for fixed presets.
     */
    private fun openPointDeliveries(item: PartnerPointDto) {
        startActivity(
            Intent(this, PartnerPointDeliveriesActivity::class.java)
                .putExtra("partner_point_deliveries_user_id", userId)
                .putExtra("partner_point_deliveries_point_id", item.id)
                .putExtra("partner_point_deliveries_point_title", item.title)
                .putExtra("partner_point_deliveries_point_address", item.address)
                .putExtra("partner_point_deliveries_preset", preset)
                .putExtra("partner_point_deliveries_date_from", customFrom)
                .putExtra("partner_point_deliveries_date_to", customTo)
        )
    }

    /**
     * Resets all seven chips to the inactive style, then activates one chip from the date group
     * and one from the status group. Clearing the tint list lets the chip drawable show without a
     * tint.
     */
    private fun bindFilterButtons() {
        listOf(todayButton, weekButton, monthButton, customButton, allButton, openButton, closedButton).forEach { button ->
            button.backgroundTintList = null
            button.setBackgroundResource(R.drawable.bg_partner_filter_chip)
            button.setTextColor(0xFF334155.toInt())
        }
        val presetButton = when (preset) {
            "7d" -> weekButton
            "month" -> monthButton
            "custom" -> customButton
            else -> todayButton
        }
        presetButton.setBackgroundResource(R.drawable.bg_partner_filter_chip_active)
        presetButton.setTextColor(0xFFFFFFFF.toInt())

        val statusButton = when (pointStatus) {
            "open" -> openButton
            "closed" -> closedButton
            else -> allButton
        }
        statusButton.setBackgroundResource(R.drawable.bg_partner_filter_chip_active)
        statusButton.setTextColor(0xFFFFFFFF.toInt())
        // The custom chip shows its range as "dd.MM.yyyy - dd.MM.yyyy" only when both dates are
        // set; otherwise it shows its default label.
        customButton.text = if (preset == "custom" && !customFrom.isNullOrBlank() && !customTo.isNullOrBlank()) {
            "${formatIsoDate(customFrom)} - ${formatIsoDate(customTo)}"
        } else {
            getString(R.string.partner_filter_custom)
        }
    }

    /**
     * A plain text row shown in the list when the API returns no items.
     */
    private fun addEmptyRow() {
        listContainer.addView(TextView(this).apply {
            text = getString(R.string.partner_points_empty)
            setTextColor(0xFF475569.toInt())
            textSize = 15f
            setPadding(14, 18, 14, 18)
        })
    }

    private fun formatIsoDate(value: String?): String {
        // Takes the first 10 characters so a timestamp with a time part still parses as a date. If
        // parsing fails, the raw text is returned, or "-" when it is blank.
        val raw = value?.take(10).orEmpty()
        return runCatching {
            LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrElse { raw.ifBlank { "-" } }
    }
}
