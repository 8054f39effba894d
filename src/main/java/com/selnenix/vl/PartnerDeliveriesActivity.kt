/*
 * Shows a user's partner deliveries for a chosen date filter, with a list of delivery rows and
 * totals for courier reward and company fee. The filter buttons and the two-step date picker each
 * set the filter fields and then call loadDeliveries. loadDeliveries resets the screen, fetches on
 * a background thread and posts the result back to the UI thread. A generation counter makes sure
 * only the newest request's result reaches the screen.
 */
package com.selnenix.vl

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class PartnerDeliveriesActivity : AppCompatActivity() {
    private lateinit var todayButton: Button
    private lateinit var weekButton: Button
    private lateinit var monthButton: Button
    private lateinit var customButton: Button
    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var courierTotalText: TextView
    private lateinit var companyTotalText: TextView
    /**
     * Read once from the intent in onCreate and sent with every fetch.
     */
    private var userId: Int = 0
    /**
     * Holds "today", "7d", "month" or "custom"; bindFilterButtons treats any other value as today.
     */
    private var preset: String = "today"
    private var customFrom: String? = null
    private var customTo: String? = null
    /**
     * Raised by each loadDeliveries call; a background result is applied only if its captured
     * value still equals this one.
     */
    private var loadGeneration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_deliveries)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra gives 0, and negative ids are clamped to 0.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)

        todayButton = findViewById(R.id.partnerDeliveriesTodayBtn)
        weekButton = findViewById(R.id.partnerDeliveriesWeekBtn)
        monthButton = findViewById(R.id.partnerDeliveriesMonthBtn)
        customButton = findViewById(R.id.partnerDeliveriesCustomBtn)
        statusText = findViewById(R.id.partnerDeliveriesStatus)
        listContainer = findViewById(R.id.partnerDeliveriesList)
        courierTotalText = findViewById(R.id.partnerDeliveriesCourierTotal)
        companyTotalText = findViewById(R.id.partnerDeliveriesCompanyTotal)

        findViewById<View>(R.id.partnerDeliveriesBack).setOnClickListener { finish() }
        todayButton.setOnClickListener { setPreset("today") }
        weekButton.setOnClickListener { setPreset("7d") }
        monthButton.setOnClickListener { setPreset("month") }
        customButton.setOnClickListener { pickCustomRange() }

        loadDeliveries()
    }

    /**
     * Clears the custom dates, so preset loads send null from and to values.
     */
    private fun setPreset(nextPreset: String) {
        preset = nextPreset
        customFrom = null
        customTo = null
        loadDeliveries()
    }

    /**
     * Opens a start-date picker whose callback opens an end-date picker; the range is saved and
     * loaded only after both dates are picked. DatePickerDialog months are zero-based, hence the
     * +1 and -1 conversions.
     */
    private fun pickCustomRange() {
        val initial = LocalDate.now()
        DatePickerDialog(
            this,
            { _, startYear, startMonth, startDay ->
                val startDate = LocalDate.of(startYear, startMonth + 1, startDay)
                // The end picker opens on the chosen start date.
                DatePickerDialog(
                    this,
                    { _, endYear, endMonth, endDay ->
                        val endDate = LocalDate.of(endYear, endMonth + 1, endDay)
                        // Sorting the pair accepts reversed picks: a start on the 20th and an end
                        // on the 5th give from the 5th to the 20th. toString gives ISO yyyy-MM-dd
                        // text.
                        val from = minOf(startDate, endDate)
                        val to = maxOf(startDate, endDate)
                        customFrom = from.toString()
                        customTo = to.toString()
                        preset = "custom"
                        loadDeliveries()
                    },
                    startDate.year,
                    startDate.monthValue - 1,
                    startDate.dayOfMonth,
                ).show()
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth,
        ).show()
    }

    /**
     * Clears old rows and zeroes the totals before fetching, so the previous filter's data never
     * stays on screen while loading.
     */
    private fun loadDeliveries() {
        bindFilterButtons()
        statusText.text = getString(R.string.partner_loading)
        courierTotalText.text = "0"
        companyTotalText.text = "0"
        listContainer.removeAllViews()
        // Example: tapping week and then month quickly starts generations 1 and 2; when the week
        // response arrives, 1 != 2, so it is dropped.
        val generation = ++loadGeneration

        thread {
            val result = runCatching {
                // The custom preset is sent as "today" together with the custom from and to dates.
                CourierMobileApi.fetchPartnerDeliveries(
                    userId,
                    if (preset == "custom") "today" else preset,
                    customFrom,
                    customTo,
                    100,
                    0,
                )
            }
            runOnUiThread {
                // Drops a stale response so that an older, slower request cannot overwrite newer
                // data.
                if (generation != loadGeneration) return@runOnUiThread
                result.onSuccess { dto ->
                    statusText.text = getString(R.string.partner_deliveries_count_format, dto.total)
                    courierTotalText.text = dto.summary.courierRewardTokensTotal.toString()
                    companyTotalText.text = dto.summary.platformFeeTokensTotal.toString()
                    if (dto.items.isEmpty()) {
                        addEmptyRow()
                    } else {
                        dto.items.forEach { addDeliveryRow(it) }
                    }
                }.onFailure { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                }
            }
        }
    }

    /**
     * Resets all four buttons to the secondary style, then marks the active one as primary, so
     * exactly one stays highlighted.
     */
    private fun bindFilterButtons() {
        listOf(todayButton, weekButton, monthButton, customButton).forEach {
            it.setBackgroundResource(R.drawable.bg_courier_button_secondary)
            it.setTextColor(getColor(R.color.courier_button_secondary_text))
        }
        val active = when (preset) {
            "7d" -> weekButton
            "month" -> monthButton
            "custom" -> customButton
            else -> todayButton
        }
        active.setBackgroundResource(R.drawable.bg_courier_button_primary)
        active.setTextColor(getColor(R.color.courier_button_primary_text))
        // The custom button shows the picked range, such as dd.MM.yyyy - dd.MM.yyyy, only while
        // both dates are set; otherwise it shows its default label.
        customButton.text = if (preset == "custom" && !customFrom.isNullOrBlank() && !customTo.isNullOrBlank()) {
            "${formatIsoDate(customFrom)} - ${formatIsoDate(customTo)}"
        } else {
            getString(R.string.partner_filter_custom)
        }
    }

    private fun addDeliveryRow(item: CourierRequestSummaryDto) {
        val row = layoutInflater.inflate(R.layout.item_partner_delivery, listContainer, false)
        // Server values win; estimates are used only for null fields.
        val courierReward = item.courierRewardTokens ?: estimateCourierReward(item)
        // The fee falls back to charged minus reward, clamped at 0. Example: charged 500 and
        // reward 350 give 150.
        val companyFee = item.platformFeeTokens ?: ((item.chargedTokens ?: 0) - courierReward).coerceAtLeast(0)
        row.findViewById<TextView>(R.id.partnerDeliveryTitle).text = "#${item.id}"
        row.findViewById<TextView>(R.id.partnerDeliveryStatus).text = CourierStatusUi.requestLabel(this, item.status)
        row.findViewById<TextView>(R.id.partnerDeliveryPoint).text = item.pickupPoint?.title
            ?: getString(R.string.partner_point_unknown)
        row.findViewById<TextView>(R.id.partnerDeliveryAddress).text = item.deliveryAddress
        row.findViewById<TextView>(R.id.partnerDeliveryCourier).text = item.acceptedCourier?.fullName
            ?.takeIf { it.isNotBlank() }
            ?: "Курьер не назначен"
        row.findViewById<TextView>(R.id.partnerDeliveryDate).text = formatIsoDateTime(item.createdAt)
        row.findViewById<TextView>(R.id.partnerDeliveryCourierMoney).text = courierReward.toString()
        row.findViewById<TextView>(R.id.partnerDeliveryCompanyMoney).text = companyFee.toString()
        listContainer.addView(row)
    }

    /**
     * payoutPercentBps is in basis points out of 10,000. Example: 500 charged at 7000 gives
     * 500*7000/10000 = 350. A null rate gives 0.
     */
    private fun estimateCourierReward(item: CourierRequestSummaryDto): Int {
        val charged = item.chargedTokens ?: 0
        val payoutPercent = item.payoutPercentBps ?: return 0
        // The product is computed as a Long so that large charges times the rate cannot overflow
        // Int before the division.
        return ((charged.toLong() * payoutPercent) / 10_000L).toInt().coerceAtLeast(0)
    }

    private fun addEmptyRow() {
        listContainer.addView(
            TextView(this).apply {
                text = getString(R.string.partner_deliveries_empty)
                // An opaque ARGB literal is a Long, so toInt is needed for setTextColor.
                setTextColor(0xFF475569.toInt())
                textSize = 15f
                // setPadding takes raw pixels, while textSize above is in sp.
                setPadding(14, 18, 14, 18)
            },
        )
    }

    private fun formatIsoDate(value: String?): String {
        // Keeps only the first 10 characters, the yyyy-MM-dd part of an ISO date-time.
        val safe = value?.take(10).orEmpty()
        // If parsing fails, the raw truncated text is shown, or "-" when it is blank.
        return runCatching {
            LocalDate.parse(safe).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrElse { safe.ifBlank { "-" } }
    }

    private fun formatIsoDateTime(value: String?): String {
        val safe = value?.trim().orEmpty()
        // Values shorter than a full date show "-"; the time part is dropped, and only the date is
        // shown.
        if (safe.length < 10) return "-"
        return formatIsoDate(safe.take(10))
    }

    companion object {
        /**
         * Intent extra key read in onCreate for userId.
         */
        const val EXTRA_USER_ID = "partner_deliveries_user_id"
    }
}
