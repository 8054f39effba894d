/*
 * Shows a partner's planned deliveries: it reads a user id from the launching intent, fetches one
 * page of deliveries from CourierMobileApi on a background thread, and fills a list with one
 * inflated row per delivery, plus a count and a charged-token total. A load starts on create and
 * on every resume, and a generation counter makes sure only the newest load's result reaches the
 * views. Each row splits the charged tokens into courier and company shares, with estimates used
 * where the server leaves them out. Scheduled times are shown in the pickup point's city timezone.
 */
package com.selnenix.vl

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class PartnerPlannedDeliveriesActivity : AppCompatActivity() {
    private var userId: Int = 0
    /**
     * Raised once per started load; a background result is applied only if its captured value
     * still matches, so an older, slower response cannot overwrite a newer one.
     */
    private var loadGeneration: Int = 0
    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var totalText: TextView
    private lateinit var tokensText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_partner_planned_deliveries)
        WindowInsetsHelper.applyToContentRoot(this)
        // A missing or negative extra becomes 0, which loadDeliveries treats as access denied.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.partnerPlannedDeliveriesStatus)
        listContainer = findViewById(R.id.partnerPlannedDeliveriesList)
        totalText = findViewById(R.id.partnerPlannedDeliveriesTotal)
        tokensText = findViewById(R.id.partnerPlannedDeliveriesTokens)
        findViewById<View>(R.id.partnerPlannedDeliveriesBack).setOnClickListener { finish() }
        loadDeliveries()
    }

    override fun onResume() {
        super.onResume()
        // On first start onResume follows onCreate, so two loads begin; the generation check drops
        // the first one's result.
        if (userId > 0) loadDeliveries()
    }

    private fun loadDeliveries() {
        val uid = userId
        if (uid <= 0) {
            statusText.text = getString(R.string.partner_access_denied)
            return
        }
        // Captured before the thread starts so the callback can tell whether it is still the
        // latest load.
        val generation = ++loadGeneration
        statusText.text = getString(R.string.partner_loading)
        totalText.text = "0 плановых"
        tokensText.text = "0 кр."
        // Old rows are cleared up front, so after a failure the list stays empty instead of
        // showing stale data.
        listContainer.removeAllViews()
        thread {
            // Any exception from the network call is caught here and handled on the UI thread by
            // onFailure.
            val result = runCatching {
                CourierMobileApi.fetchPartnerPlannedDeliveries(uid, 100, 0)
            }
            runOnUiThread {
                // Ignore results from loads superseded by a newer one
                if (generation != loadGeneration) return@runOnUiThread
                result.onSuccess { page ->
                    statusText.text = "Завтра и будущие даты · ${page.total}"
                    totalText.text = "${page.total} плановых"
                    tokensText.text = "${page.summary.chargedTokensTotal} кр."
                    if (page.items.isEmpty()) addEmptyRow() else page.items.forEach(::addDeliveryRow)
                }.onFailure { error ->
                    statusText.text = error.message ?: getString(R.string.partner_load_error)
                    totalText.text = "0 плановых"
                    tokensText.text = "0 кр."
                }
            }
        }
    }

    private fun addDeliveryRow(item: CourierRequestSummaryDto) {
        val row = layoutInflater.inflate(R.layout.item_partner_delivery, listContainer, false)
        val chargedTokens = item.chargedTokens ?: 0
        // Server values win; otherwise the courier share is estimated, e.g. 500 charged at 7000
        // bps gives 500*7000/10000 = 350, and the company gets 500-350 = 150, never below 0.
        val courierMoney = item.courierRewardTokens ?: estimateCourierReward(item)
        val companyMoney = item.platformFeeTokens ?: (chargedTokens - courierMoney).coerceAtLeast(0)
        row.findViewById<TextView>(R.id.partnerDeliveryTitle).text = "#${item.id}"
        row.findViewById<TextView>(R.id.partnerDeliveryStatus).text =
            CourierStatusUi.requestLabel(this, item.status)
        row.findViewById<TextView>(R.id.partnerDeliveryPoint).text =
            item.pickupPoint?.title ?: getString(R.string.partner_point_unknown)
        row.findViewById<TextView>(R.id.partnerDeliveryAddress).text =
            item.deliveryAddress
        row.findViewById<TextView>(R.id.partnerDeliveryCourier).text =
            item.acceptedCourier?.fullName?.takeIf(String::isNotBlank) ?: "Курьер не назначен"
        row.findViewById<TextView>(R.id.partnerDeliveryDate).text =
            "Забор: ${formatScheduledFor(item.scheduledFor, item.pickupPoint?.serviceCityTimezone)}"
        row.findViewById<TextView>(R.id.partnerDeliveryCourierMoney).text =
            courierMoney.toString()
        row.findViewById<TextView>(R.id.partnerDeliveryCompanyMoney).text =
            companyMoney.toString()
        listContainer.addView(row)
    }

    // payoutPercentBps is in basis points (10000 = 100%)
    private fun estimateCourierReward(item: CourierRequestSummaryDto): Int =
        item.chargedTokens?.let { charged ->
            item.payoutPercentBps?.let { bps ->
                ((charged.toLong() * bps) / 10000L).toInt()
            }
        }?.coerceAtLeast(0) ?: 0

    private fun addEmptyRow() {
        listContainer.addView(TextView(this).apply {
            text = getString(R.string.partner_planned_deliveries_empty)
            setTextColor(0xFF475569.toInt())
            textSize = 15f
            // Padding is in raw pixels, not dp.
            setPadding(14, 18, 14, 18)
        })
    }

    private fun formatScheduledFor(value: String?, timezoneRaw: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return "-"
        val moscow = ZoneId.of("Europe/Moscow")
        // An unknown or malformed zone id makes ZoneId.of throw, so it falls back to Moscow.
        val zone = runCatching {
            ZoneId.of(timezoneRaw?.takeIf { it.isNotBlank() } ?: "Europe/Moscow")
        }.getOrDefault(moscow)
        // An ISO instant is converted to the zone, so 09:00Z shows as 12:00 in Moscow; otherwise
        // the first 19 chars are parsed as a local date-time with no conversion, and failing both,
        // the first 10 chars are shown as-is.
        val date = runCatching { Instant.parse(raw).atZone(zone).toLocalDateTime() }
            .recoverCatching { LocalDateTime.parse(raw.take(19)) }
            .getOrNull() ?: return raw.take(10)
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }

    companion object {
        /**
         * Intent extra key that holds the partner's user id.
         */
        const val EXTRA_USER_ID = "partner_planned_deliveries_user_id"
    }
}
