/*
 * Shows a courier's planned delivery offers as a list of tappable cards and keeps the list fresh
 * while the screen is visible. onCreate resolves the user id and either shows an auth-required
 * state or starts the first load. loadOffers fetches on a background thread and hands the result
 * back to the UI thread, which rebuilds the cards or shows an error. onStart and onStop start and
 * cancel a self-reposting runnable that reloads every minute. Tapping a card opens
 * CourierRequestActivity for that request.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread

class CourierOffersActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingBlock: View
    private lateinit var itemsContainer: LinearLayout
    /**
     * A value of 0 or less means no user was resolved, which blocks both the initial load and the
     * periodic refresh.
     */
    private var userId: Int = 0
    private var periodicRefreshRunnable: Runnable? = null
    /**
     * Set after the first successful fetch so that later reloads update the list in place instead
     * of hiding it behind the loading block.
     */
    private var hasLoadedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_offers)
        WindowInsetsHelper.applyToContentRoot(this)

        userId = CourierFlowSupport.resolveUserId(
            this,
            intent.getIntExtra(EXTRA_USER_ID, 0)
        )
        statusText = findViewById(R.id.courierOffersStatus)
        summaryText = findViewById(R.id.courierOffersSummary)
        swipeRefresh = findViewById(R.id.courierOffersSwipeRefresh)
        loadingBlock = findViewById(R.id.courierOffersLoadingBlock)
        itemsContainer = findViewById(R.id.courierOffersContainer)
        findViewById<View>(R.id.courierOffersBack).setOnClickListener { finish() }

        swipeRefresh.setOnRefreshListener { loadOffers(fromSwipe = true) }

        // Returning here skips loading, and with swipe disabled and onStart checking userId, no
        // refresh of any kind can run.
        if (userId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_auth_required)
            summaryText.text = getString(R.string.courier_offers_summary, 0)
            swipeRefresh.isEnabled = false
            setLoadingVisible(false)
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }

        loadOffers()
    }

    override fun onStart() {
        super.onStart()
        if (userId > 0) startPeriodicRefresh()
    }

    override fun onStop() {
        stopPeriodicRefresh()
        super.onStop()
    }

    private fun loadOffers(fromSwipe: Boolean = false) {
        // The full-screen loading block appears only for the first non-swipe load; swipe loads use
        // the pull indicator instead.
        if (!fromSwipe && !hasLoadedOnce) setLoadingVisible(true)
        if (fromSwipe) swipeRefresh.isRefreshing = true
        statusText.visibility = View.GONE
        thread {
            // runCatching turns any exception from the fetch into a failed Result, so the worker
            // thread never crashes and the error reaches the UI.
            val result = runCatching { CourierMobileApi.fetchPlannedRequests(userId) }
            runOnUiThread {
                // Both indicators are cleared whatever the outcome, so a failure never leaves a
                // spinner running.
                swipeRefresh.isRefreshing = false
                setLoadingVisible(false)
                result.onSuccess { response ->
                    hasLoadedOnce = true
                    renderOffers(response.items)
                }.onFailure {
                    // The container is not cleared on failure, so cards from an earlier success
                    // stay visible under the error text.
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, it)
                }
            }
        }
    }

    private fun renderOffers(items: List<CourierRequestSummaryDto>) {
        summaryText.text = getString(R.string.courier_offers_summary, items.size)
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        itemsContainer.removeAllViews()
        if (items.isEmpty()) {
            itemsContainer.addView(makeHintText(getString(R.string.courier_offers_empty)))
            return
        }

        items.forEach { item ->
            val card = layoutInflater.inflate(R.layout.item_courier_offer_summary, itemsContainer, false)
            card.findViewById<TextView>(R.id.courierOfferSummaryTitle).text =
                getString(R.string.courier_planned_request_title, item.id)
            val status = card.findViewById<TextView>(R.id.courierOfferSummaryStatus)
            CourierStatusUi.applyRequestStyle(status, item.status)
            card.findViewById<TextView>(R.id.courierOfferSummaryPoint).text =
                getString(
                    R.string.courier_request_point_label,
                    item.pickupPoint?.title ?: getString(R.string.courier_request_point_unknown)
                )
            card.findViewById<TextView>(R.id.courierOfferSummaryAddress).text =
                getString(R.string.courier_request_delivery_address_label, item.deliveryAddress)
            card.findViewById<TextView>(R.id.courierOfferSummaryMeta).text =
                getString(
                    R.string.courier_offer_recipient_label,
                    item.recipientName.ifBlank { getString(R.string.courier_request_recipient_unknown) }
                )
            // A missing scheduledFor and a date that formats to blank or null both end in the same
            // unknown-pickup label; the time is formatted in the pickup point's city timezone.
            val pickupText = item.scheduledFor?.let { raw ->
                val formatted = CourierFormatters.dateTime(raw, item.pickupPoint?.serviceCityTimezone)
                if (formatted.isNullOrBlank()) {
                    getString(R.string.courier_offer_pickup_unknown)
                } else {
                    getString(R.string.courier_offer_pickup_at, formatted)
                }
            } ?: getString(R.string.courier_offer_pickup_unknown)
            card.findViewById<TextView>(R.id.courierOfferSummaryPickup).text = pickupText

            val rewardMinTokens = resolveRewardMinTokens(item)
            card.findViewById<TextView>(R.id.courierOfferSummaryReward).text =
                getString(R.string.courier_offer_reward_from_value, rewardMinTokens)

            // The planned-api flag tells CourierRequestActivity to treat the id as a planned
            // request.
            card.setOnClickListener {
                startActivity(
                    Intent(this, CourierRequestActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("courier_request_id", item.id)
                        .putExtra("courier_use_planned_api", true)
                )
            }

            itemsContainer.addView(card)
        }
    }

    private fun makeHintText(value: String): TextView = TextView(this).apply {
        text = value
        setTextColor(0xFF64748B.toInt())
        textSize = 14f
        setPadding(0, 8, 0, 8)
    }

    /**
     * A positive explicit reward wins outright; otherwise the reward is a share of the price.
     * Example: price 1000 with no payoutPercentBps uses 7000, giving 1000 * 7000 / 10000.0 = 700;
     * a stored 12000 is clamped to 10000, giving 1000.
     */
    private fun resolveRewardMinTokens(item: CourierRequestSummaryDto): Int {
        item.courierRewardTokens?.let { if (it > 0) return it }
        val priceTokens = resolvePriceTokensForReward(item)
        if (priceTokens <= 0) return 0
        // Payout share is in basis points (10000 = 100%)
        val payoutPercentBps = item.payoutPercentBps?.coerceIn(0, 10_000) ?: DEFAULT_PAYOUT_PERCENT_BPS
        return ((priceTokens * payoutPercentBps) / 10_000.0).toInt().coerceAtLeast(0)
    }

    /**
     * Takes the first positive value among charged, zone snapshot and base snapshot prices, with
     * negatives clamped to 0; the pickup point's current price is the last fallback and is used
     * even when it is 0.
     */
    private fun resolvePriceTokensForReward(item: CourierRequestSummaryDto): Int {
        return item.chargedTokens?.coerceAtLeast(0)?.takeIf { it > 0 }
            ?: item.zonePriceTokensSnapshot?.coerceAtLeast(0)?.takeIf { it > 0 }
            ?: item.basePriceTokensSnapshot?.coerceAtLeast(0)?.takeIf { it > 0 }
            ?: item.pickupPoint?.currentDeliveryPriceTokens?.coerceAtLeast(0)
            ?: 0
    }

    private fun setLoadingVisible(visible: Boolean) {
        loadingBlock.visibility = if (visible) View.VISIBLE else View.GONE
        // The loading block and the list are never shown together.
        swipeRefresh.visibility = if (visible) View.GONE else View.VISIBLE
    }

    private fun startPeriodicRefresh() {
        // Keeps a second onStart from scheduling a parallel refresh loop.
        if (periodicRefreshRunnable != null) return
        periodicRefreshRunnable = object : Runnable {
            override fun run() {
                // The identity check stops a runnable that was cancelled or replaced, so a
                // callback already queued cannot restart the loop.
                if (periodicRefreshRunnable !== this || isFinishing || isDestroyed) return
                // While a swipe load is in progress, this tick skips loading but still
                // reschedules.
                if (!swipeRefresh.isRefreshing) {
                    loadOffers()
                }
                swipeRefresh.postDelayed(this, OFFERS_AUTO_REFRESH_INTERVAL_MS)
            }
        }
        // The first tick fires after a full interval because onCreate has already loaded once.
        swipeRefresh.postDelayed(periodicRefreshRunnable!!, OFFERS_AUTO_REFRESH_INTERVAL_MS)
    }

    private fun stopPeriodicRefresh() {
        val runnable = periodicRefreshRunnable ?: return
        swipeRefresh.removeCallbacks(runnable)
        // Clearing the field lets the next onStart schedule a fresh loop.
        periodicRefreshRunnable = null
    }

    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        /**
         * 7000 basis points is a 70% payout share.
         */
        private const val DEFAULT_PAYOUT_PERCENT_BPS = 7000
        private const val OFFERS_AUTO_REFRESH_INTERVAL_MS = 60_000L
    }
}
