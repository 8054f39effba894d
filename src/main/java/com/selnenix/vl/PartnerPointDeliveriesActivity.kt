/*
 * Shows one partner point's deliveries for a chosen period. onCreate reads the user, point, title,
 * address and period from intent extras and fills the header, then calls loadDeliveries.
 * loadDeliveries runs the API call on a background thread and posts the result back to the UI
 * thread, which inflates one row per item or adds a single empty-state line. The row money figures
 * fall back to local estimates when the server leaves them null. The preset and date fields are
 * set once in onCreate and then read both for the request and for the subtitle.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class PartnerPointDeliveriesActivity : AppCompatActivity() {
    private var userId: Int = 0
    private var pointId: Int = 0
    private var pointTitle: String = ""
    private var pointAddress: String? = null
    private var preset: String = "today"
    private var dateFrom: String? = null
    private var dateTo: String? = null

    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_point_deliveries)
        WindowInsetsHelper.applyToContentRoot(this)

        // coerceAtLeast turns a negative id into 0, so a missing or negative id reaches the guard
        // in loadDeliveries as 0 and shows access denied instead of calling the API.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        pointId = intent.getIntExtra(EXTRA_POINT_ID, 0).coerceAtLeast(0)
        // ifBlank covers a blank title and the elvis covers a missing extra, so both cases show
        // the unknown-point string.
        pointTitle = intent.getStringExtra(EXTRA_POINT_TITLE)?.ifBlank { getString(R.string.partner_point_unknown) }
            ?: getString(R.string.partner_point_unknown)
        pointAddress = intent.getStringExtra(EXTRA_POINT_ADDRESS)
        // A missing or blank preset becomes "today". The date extras are read as they are and may
        // stay null.
        preset = intent.getStringExtra(EXTRA_PRESET)?.ifBlank { "today" } ?: "today"
        dateFrom = intent.getStringExtra(EXTRA_DATE_FROM)
        dateTo = intent.getStringExtra(EXTRA_DATE_TO)

        titleText = findViewById(R.id.partnerPointDeliveriesTitle)
        subtitleText = findViewById(R.id.partnerPointDeliveriesSubtitle)
        statusText = findViewById(R.id.partnerPointDeliveriesStatus)
        listContainer = findViewById(R.id.partnerPointDeliveriesList)

        findViewById<View>(R.id.partnerPointDeliveriesBack).setOnClickListener { finish() }
        titleText.text = pointTitle
        // A non-blank address wins; otherwise the subtitle shows the period from periodLabel.
        subtitleText.text = pointAddress?.takeIf { it.isNotBlank() } ?: periodLabel()

        loadDeliveries()
    }

    private fun loadDeliveries() {
        if (userId <= 0 || pointId <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }

        statusText.text = getString(R.string.partner_loading)
        // Clearing here empties the list while the loading text is shown.
        listContainer.removeAllViews()

        thread(block = {
            // A custom range is sent with the "today" preset plus explicit dates.
            val result = runCatching {
                // runCatching turns any exception from the call into a failed Result, which the
                // UI-thread block below reports instead of letting it escape the worker thread.
                CourierMobileApi.fetchPartnerPointDeliveries(
                    userId,
                    pointId,
                    if (preset == "custom") "today" else preset,
                    dateFrom,
                    dateTo,
                    200,
                    0
                )
            }
            runOnUiThread {
                // The list is cleared again on the UI thread right before rows are added, so it
                // holds only this result's rows.
                listContainer.removeAllViews()
                result.onSuccess { page ->
                    statusText.text = getString(
                        R.string.partner_point_deliveries_count_format,
                        page.total,
                        page.summary.chargedTokensTotal
                    )
                    // Exactly one empty-state line is added for an empty page; otherwise there is
                    // one row per item, in server order.
                    if (page.items.isEmpty()) addEmptyRow() else page.items.forEach { addDeliveryRow(it) }
                }.onFailure { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                }
            }
        })
    }

    private fun addDeliveryRow(item: CourierRequestSummaryDto) {
        val row = layoutInflater.inflate(R.layout.item_partner_delivery, listContainer, false)
        // The server's reward is used when present; otherwise it is estimated from the charged
        // tokens and payout share.
        val courierReward = item.courierRewardTokens ?: estimateCourierReward(item)
        // Without a platform fee, the company share is charged minus reward, floored at 0. For
        // example, charged 100 and reward 70 gives 30, and a null charge with reward 5 gives 0,
        // not -5.
        val companyMoney = item.platformFeeTokens ?: ((item.chargedTokens ?: 0) - courierReward).coerceAtLeast(0)

        row.findViewById<TextView>(R.id.partnerDeliveryTitle).text = "#${item.id}"
        row.findViewById<TextView>(R.id.partnerDeliveryStatus).text =
            CourierStatusUi.requestLabel(this, item.status)
        row.findViewById<TextView>(R.id.partnerDeliveryPoint).text = pointTitle
        row.findViewById<TextView>(R.id.partnerDeliveryAddress).text = item.deliveryAddress
        row.findViewById<TextView>(R.id.partnerDeliveryCourier).text =
            item.acceptedCourier?.fullName?.takeIf { it.isNotBlank() }
                ?: getString(R.string.partner_delivery_no_courier)
        row.findViewById<TextView>(R.id.partnerDeliveryDate).text = formatIsoDateTime(item.createdAt)
        row.findViewById<TextView>(R.id.partnerDeliveryCourierMoney).text = courierReward.toString()
        row.findViewById<TextView>(R.id.partnerDeliveryCompanyMoney).text = companyMoney.toString()

        listContainer.addView(row)
    }

    // The payout share is given in basis points (1/100 of a percent).
    private fun estimateCourierReward(item: CourierRequestSummaryDto): Int {
        val bps = item.payoutPercentBps ?: return 0
        // The product is taken in Long so large charges cannot overflow Int, and the integer
        // division truncates. For example, 250 tokens at 8000 bps gives 2,000,000 / 10,000 = 200,
        // and 99 at 5000 gives 49.
        return (((item.chargedTokens ?: 0).toLong() * bps) / 10_000L).toInt().coerceAtLeast(0)
    }

    private fun addEmptyRow() {
        val view = TextView(this).apply {
            text = getString(R.string.partner_point_deliveries_empty)
            // This is an ARGB colour with full alpha. setPadding takes raw pixels, not dp.
            setTextColor(0xFF475951.toInt())
            textSize = 15f
            setPadding(14, 18, 14, 18)
        }
        listContainer.addView(view)
    }

    private fun periodLabel(): String {
        // A custom range is shown only when both dates are present. Otherwise "custom" falls to
        // the else branch and is labelled as today.
        if (preset == "custom" && !dateFrom.isNullOrBlank() && !dateTo.isNullOrBlank()) {
            return "${formatIsoDate(dateFrom)} - ${formatIsoDate(dateTo)}"
        }
        return when (preset) {
            "7d" -> getString(R.string.partner_filter_7d)
            "month" -> getString(R.string.partner_filter_month)
            else -> getString(R.string.partner_filter_today)
        }
    }

    private fun formatIsoDate(value: String?): String {
        // take(10) keeps the yyyy-MM-dd part of an ISO timestamp, and a null value becomes empty.
        val raw = value?.take(10).orEmpty()
        return runCatching {
            // If parsing fails, the raw text is shown unchanged, or "-" when it is empty.
            LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrDefault(raw.ifBlank { "-" })
    }

    private fun formatIsoDateTime(value: String?): String {
        val raw = value?.trim()
        // Values shorter than ten characters cannot hold a full date and show "-".
        if (raw.isNullOrBlank() || raw.length < 10) return "-"
        return formatIsoDate(raw.take(10))
    }

    /**
     * Callers must put their extras under these exact keys; any value left out falls back to the
     * defaults set in onCreate.
     */
    companion object {
        const val EXTRA_USER_ID = "partner_point_deliveries_user_id"
        const val EXTRA_POINT_ID = "partner_point_deliveries_point_id"
        const val EXTRA_POINT_TITLE = "partner_point_deliveries_point_title"
        const val EXTRA_POINT_ADDRESS = "partner_point_deliveries_point_address"
        const val EXTRA_PRESET = "partner_point_deliveries_preset"
        const val EXTRA_DATE_FROM = "partner_point_deliveries_date_from"
        const val EXTRA_DATE_TO = "partner_point_deliveries_date_to"
    }
}
