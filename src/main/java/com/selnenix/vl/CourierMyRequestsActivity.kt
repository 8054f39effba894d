/*
 * Shows a courier's own requests as a list of tappable cards fetched from the server. onCreate
 * resolves the user id and wires the views. Without a valid id it shows an auth prompt and stops;
 * otherwise it calls loadRequests. loadRequests fetches on a background thread and returns to the
 * UI thread, where renderRequests rebuilds the cards, each coloured by status and opening
 * CourierRequestActivity when tapped. The isLoading and hasLoadedOnce flags decide whether a load
 * is skipped and which loading indicator appears.
 */
package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread

class CourierMyRequestsActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
    }

    /**
     * Stays 0 when no user could be resolved; loadRequests does nothing while it is 0 or negative.
     */
    private var userId: Int = 0
    /**
     * Blocks overlapping fetches, so a swipe during a running fetch returns at once. Only the
     * UI-thread callback clears it, on success and on failure alike.
     */
    private var isLoading = false
    /**
     * Set only after a successful fetch. Until then, a load that is not a refresh shows the full
     * loading block instead of the content.
     */
    private var hasLoadedOnce = false
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var listScroll: ScrollView
    private lateinit var loadingBlock: View
    private lateinit var contentBlock: View
    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var requestsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_my_requests)
        WindowInsetsHelper.applyToContentRoot(this)

        userId = CourierFlowSupport.resolveUserId(
            this,
            intent.getIntExtra(EXTRA_USER_ID, 0)
        )

        statusText = findViewById(R.id.courierMyRequestsStatus)
        summaryText = findViewById(R.id.courierMyRequestsSummary)
        loadingBlock = findViewById(R.id.courierMyRequestsLoadingBlock)
        contentBlock = findViewById(R.id.courierMyRequestsContentBlock)
        swipeRefresh = findViewById(R.id.courierMyRequestsSwipeRefresh)
        listScroll = findViewById(R.id.courierMyRequestsScroll)
        requestsContainer = findViewById(R.id.courierMyRequestsContainer)
        findViewById<Button>(R.id.courierMyRequestsCabinetBtn).visibility = View.GONE
        findViewById<View>(R.id.courierMyRequestsBack).setOnClickListener { finish() }

        swipeRefresh.setOnRefreshListener {
            loadRequests(refresh = true)
        }
        // Lets a pull start a refresh only when the scroll view is at its top. While scrollY is
        // above 0, the gesture scrolls the list instead.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            listScroll.scrollY > 0
        }

        // With no valid user, the content block shows the auth message and a zero count.
        // Pull-to-refresh is disabled so no gesture can reach loadRequests, and the method returns
        // before any fetch.
        if (userId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_auth_required)
            summaryText.text = getString(R.string.courier_my_requests_summary, 0)
            loadingBlock.visibility = View.GONE
            contentBlock.visibility = View.VISIBLE
            swipeRefresh.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }

        // Shows a count of 0 until the first successful fetch replaces it.
        summaryText.text = getString(R.string.courier_my_requests_summary, 0)
        loadRequests(refresh = false)
    }

    private fun loadRequests(refresh: Boolean) {
        if (userId <= 0 || isLoading) return
        // The first call from onCreate has hasLoadedOnce false and refresh false, so the full
        // loader replaces the content. A swipe passes refresh true, so the current cards stay
        // visible under the refresh spinner.
        val showInitialLoader = !hasLoadedOnce && !refresh
        isLoading = true
        if (showInitialLoader) {
            loadingBlock.visibility = View.VISIBLE
            contentBlock.visibility = View.GONE
            swipeRefresh.isRefreshing = false
        } else {
            loadingBlock.visibility = View.GONE
            contentBlock.visibility = View.VISIBLE
            if (refresh) {
                swipeRefresh.isRefreshing = true
            }
        }
        // Hides any error text from an earlier failed attempt before the new fetch starts.
        statusText.visibility = View.GONE
        thread {
            // runCatching turns any exception from the fetch into a failure result. The worker
            // thread therefore does not crash, and the error reaches the UI below.
            val result = runCatching {
                CourierMobileApi.fetchMyRequests(userId, "all")
            }
            // Views and flags are only touched here on the main thread, which keeps isLoading
            // consistent with the listener that reads it.
            runOnUiThread {
                isLoading = false
                swipeRefresh.isRefreshing = false
                result.onSuccess { page ->
                    hasLoadedOnce = true
                    renderRequests(page.items)
                    loadingBlock.visibility = View.GONE
                    contentBlock.visibility = View.VISIBLE
                }.onFailure { error ->
                    loadingBlock.visibility = View.GONE
                    // On failure renderRequests is not called, so cards from an earlier success
                    // stay on screen beneath the error text.
                    contentBlock.visibility = View.VISIBLE
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, error)
                }
            }
        }
    }

    private fun renderRequests(items: List<CourierRequestSummaryDto>) {
        summaryText.text = getString(R.string.courier_my_requests_summary, items.size)
        // Keeps the container invisible while it is cleared and refilled. Both the empty branch
        // and the end of the method make it visible again.
        requestsContainer.visibility = View.INVISIBLE
        requestsContainer.removeAllViews()

        // An empty list gets a single grey hint line instead of any cards.
        if (items.isEmpty()) {
            requestsContainer.addView(makeHintText(getString(R.string.courier_my_requests_empty)))
            requestsContainer.visibility = View.VISIBLE
            return
        }

        items.forEach { item ->
            val card = layoutInflater.inflate(
                R.layout.item_courier_request_summary,
                requestsContainer,
                false
            )
            applyRequestCardBackground(card, item.status)
            card.findViewById<TextView>(R.id.courierRequestSummaryTitle).text =
                getString(R.string.courier_request_title, item.id)
            CourierStatusUi.applyRequestStyle(
                card.findViewById<TextView>(R.id.courierRequestSummaryStatus),
                item.status
            )
            card.findViewById<TextView>(R.id.courierRequestSummaryCreatedAtBottom).text =
                CourierFormatters.dateTime(item.createdAt, item.pickupPoint?.serviceCityTimezone)
            card.findViewById<TextView>(R.id.courierRequestSummaryPoint).text =
                getString(
                    R.string.courier_request_point_label,
                    item.pickupPoint?.title ?: getString(R.string.courier_request_point_unknown)
                )
            card.findViewById<TextView>(R.id.courierRequestSummaryAddress).text =
                formatAddressLine(item.deliveryAddress)
            // The extras use literal key strings. The first one equals the value of EXTRA_USER_ID.
            card.setOnClickListener {
                startActivity(
                    Intent(this, CourierRequestActivity::class.java)
                        .putExtra("courier_user_id", userId)
                        .putExtra("courier_request_id", item.id)
                )
            }
            requestsContainer.addView(card)
        }
        requestsContainer.visibility = View.VISIBLE
    }

    private fun applyRequestCardBackground(card: View, status: String?) {
        // A null status becomes empty, and " Delivered " becomes "delivered", so case and
        // surrounding spaces do not matter. Empty or unknown values fall to the else branch, which
        // uses the same grey as waiting_seller_confirmation.
        val normalized = status?.trim()?.lowercase().orEmpty()
        // The Triple holds the gradient's start colour, its end colour and the border colour, in
        // that order.
        val (start, end, stroke) = when (normalized) {
            "waiting_seller_confirmation" -> Triple("#F8FAFC", "#F3F6FA", "#D7DEE8")
            "broadcasted", "to_pickup", "on_the_way", "arrived_pickup", "new", "picked_up" ->
                Triple("#EFF6FF", "#E9F2FF", "#BED6FF")
            "accepted", "delivered" -> Triple("#F0FDF4", "#E7F8EE", "#B7E3C2")
            "canceled" -> Triple("#FEF2F2", "#FDEBEC", "#F5C5C9")
            else -> Triple("#F8FAFC", "#F3F6FA", "#D7DEE8")
        }
        card.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor(start), Color.parseColor(end))
        ).apply {
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), Color.parseColor(stroke))
        }
    }

    private fun dp(value: Int): Int {
        // The result is truncated, not rounded. At density 2.75, dp(16) is 44 and dp(1) is 2.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun formatAddressLine(address: String?): SpannableString {
        val full = getString(R.string.courier_request_delivery_address_label, address)
        // Bold the label part up to and including the first colon
        val prefixEnd = full.indexOf(':').let { idx -> if (idx >= 0) idx + 1 else 0 }
        return SpannableString(full).apply {
            if (prefixEnd > 0) {
                setSpan(StyleSpan(Typeface.BOLD), 0, prefixEnd, 0)
            }
        }
    }

    private fun makeHintText(value: String): TextView {
        return TextView(this).apply {
            text = value
            setTextColor(Color.parseColor("#64748B"))
            textSize = 14f
            // These padding values are raw pixels, whereas card sizes above go through dp.
            setPadding(0, 8, 0, 8)
        }
    }
}
