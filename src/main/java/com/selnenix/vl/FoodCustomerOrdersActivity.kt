/*
 * Shows the customer's food orders as a list of rows, and tapping a row opens that order's detail
 * screen. onCreate reads the user id from the launching intent. If the id is positive, it calls
 * loadOrders, which fetches orders on a background thread and returns to the UI thread to either
 * build rows or report the error. The refresh button and the error dialog's retry both call
 * loadOrders again, and setBusy disables refresh while a fetch is running. A non-positive user id
 * leaves the screen in a sign-in-needed state where no fetch ever runs.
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
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlin.concurrent.thread

class FoodCustomerOrdersActivity : AppCompatActivity() {

    companion object {
        /**
         * EXTRA_USER_ID is also reused as the key when forwarding the user id to
         * FoodCustomerOrderActivity.
         */
        const val EXTRA_USER_ID = "food_customer_user_id"
        const val EXTRA_STOREFRONT_ID = "food_customer_storefront_id"
        const val EXTRA_STOREFRONT_TITLE = "food_customer_storefront_title"
    }

    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var refreshBtn: Button
    private lateinit var ordersContainer: LinearLayout
    /**
     * Zero means no usable user; onCreate and loadOrders both check for a positive value before
     * fetching.
     */
    private var userId = 0
    /**
     * Created only on first access, which happens when a row needs the profile timezone because
     * the order carries none.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_orders)
        WindowInsetsHelper.applyToContentRoot(this)

        findViewById<View>(R.id.foodCustomerOrdersBack).setOnClickListener { finish() }
        // A missing extra defaults to 0, and coerceAtLeast turns a negative id such as -5 into 0,
        // so both end in the sign-in branch below.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        statusText = findViewById(R.id.foodCustomerOrdersStatus)
        summaryText = findViewById(R.id.foodCustomerOrdersSummary)
        refreshBtn = findViewById(R.id.foodCustomerOrdersRefreshBtn)
        ordersContainer = findViewById(R.id.foodCustomerOrdersContainer)

        refreshBtn.setOnClickListener { loadOrders() }

        // The early return leaves the list empty and the summary at zero, and refresh is disabled
        // so its listener can never trigger a fetch.
        if (userId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_need_auth)
            summaryText.text = getString(R.string.food_customer_orders_summary, 0)
            refreshBtn.isEnabled = false
            return
        }

        // The summary shows zero until renderOrders replaces it with the fetched count.
        summaryText.text = getString(R.string.food_customer_orders_summary, 0)
        loadOrders()
    }

    private fun loadOrders() {
        // This guard also covers calls from the dialog's retry, not only the first load.
        if (userId <= 0) return
        setBusy(true)
        // Hides any error text from a previous attempt while the new fetch is running.
        statusText.visibility = View.GONE
        thread {
            // runCatching turns a thrown exception into a failed Result so the worker thread does
            // not crash; "all" requests orders regardless of status.
            val result = runCatching { FoodMobileApi.fetchOrders(userId = userId, status = "all") }
            // Views may only be touched on the UI thread; setBusy(false) runs first so refresh is
            // re-enabled after both success and failure.
            runOnUiThread {
                setBusy(false)
                result.onSuccess(::renderOrders).onFailure { throwable ->
                    statusText.visibility = View.VISIBLE
                    // The same message is shown inline and in the dialog; choosing close leaves
                    // only the inline text.
                    val message = FoodCustomerErrorUi.message(this, throwable)
                    statusText.text = message
                    FoodMessageDialog.show(
                        activity = this,
                        title = getString(R.string.food_customer_dialog_load_error_title),
                        message = message,
                        positiveLabel = getString(R.string.food_customer_dialog_retry),
                        negativeLabel = getString(R.string.food_customer_dialog_close),
                        onPositive = { loadOrders() },
                    )
                }
            }
        }
    }

    private fun renderOrders(orders: List<FoodCustomerOrderSummaryDto>) {
        summaryText.text = getString(R.string.food_customer_orders_summary, orders.size)
        // The container is cleared first so each refresh replaces the rows instead of appending
        // duplicates.
        ordersContainer.removeAllViews()
        if (orders.isEmpty()) {
            ordersContainer.addView(
                makeHintText(
                    getString(R.string.food_customer_orders_empty),
                ),
            )
            return
        }
        // Passing false as attachToRoot keeps the container's layout params but leaves the
        // explicit addView at the end of the loop to attach the row.
        orders.forEach { order ->
            val row = layoutInflater.inflate(
                R.layout.item_food_customer_order_summary,
                ordersContainer,
                false,
            )
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryTitle).text =
                getString(R.string.food_customer_order_title, order.id)
            val statusView = row.findViewById<TextView>(R.id.foodCustomerOrderSummaryStatus)
            statusView.text = FoodCustomerOrderStatusUi.label(this, order.status)
            // A null or blank storefront title falls back to a label built from storefrontId.
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryStorefront).text =
                getString(
                    R.string.food_customer_orders_storefront,
                    order.storefrontTitle?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.food_customer_storefront_fallback, order.storefrontId),
                )
            // Dates fall back to the signed-in user's city timezone when the order has none.
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryDate).text =
                getString(
                    R.string.food_customer_orders_date,
                    FoodDateTime.format(
                        order.createdAt,
                        timezoneRaw = order.serviceCityTimezone ?: authRepository.getCurrentProfile()?.serviceCityTimezone,
                    ),
                )
            // The due time prefers customerDueAt and falls back to scheduledFor, using the same
            // timezone fallback as the creation date.
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryDueAt).text =
                getString(
                    R.string.food_customer_order_due_at,
                    FoodDateTime.format(
                        order.customerDueAt ?: order.scheduledFor,
                        timezoneRaw = order.serviceCityTimezone ?: authRepository.getCurrentProfile()?.serviceCityTimezone,
                    ),
                )
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryDeliveryStatus).text =
                getString(
                    R.string.food_customer_order_delivery_status,
                    deliveryStatusLabel(order.deliveryStatus),
                )
            // A courier request id of 42 shows as "#42"; with no request id the line shows "-".
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryCourierRequest).text =
                getString(
                    R.string.food_customer_order_courier_request,
                    order.courierRequestId?.let { "#$it" } ?: "-",
                )
            val deliveryZoneView = row.findViewById<TextView>(R.id.foodCustomerOrderSummaryDeliveryZone)
            // The zone line appears only when fulfillmentMethod, trimmed and compared
            // case-insensitively, is "delivery", so " Delivery " matches while null or "pickup"
            // hides it. The label prefers the zone title, then a text naming the zone id, then the
            // empty-zone text.
            if (order.fulfillmentMethod?.trim()?.equals("delivery", ignoreCase = true) == true) {
                val zoneLabel = order.deliveryZoneTitle
                    ?: order.deliveryZoneId?.let { getString(R.string.food_customer_order_delivery_zone_fallback, it) }
                    ?: getString(R.string.food_customer_order_delivery_zone_empty)
                deliveryZoneView.visibility = View.VISIBLE
                deliveryZoneView.text = getString(R.string.food_customer_order_delivery_zone, zoneLabel)
            } else {
                deliveryZoneView.visibility = View.GONE
            }
            row.findViewById<TextView>(R.id.foodCustomerOrderSummaryAmount).text =
                getString(R.string.food_customer_orders_amount, order.itemsCount, order.totalAmount)
            FoodCustomerOrderStatusUi.applyStyle(statusView, order.status)
            // The order id is passed under a literal key, while the user id reuses this screen's
            // key.
            row.setOnClickListener {
                startActivity(
                    Intent(this, FoodCustomerOrderActivity::class.java)
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra("food_customer_order_id", order.id),
                )
            }
            ordersContainer.addView(row)
        }
    }

    private fun makeHintText(text: String): TextView {
        // Builds the single row shown for an empty list; the padding values are raw pixels, not
        // dp.
        return TextView(this).apply {
            this.text = text
            setTextColor(0xFF64748B.toInt())
            textSize = 14f
            setPadding(0, 8, 0, 8)
        }
    }

    private fun setBusy(busy: Boolean) {
        // The refresh button is the only busy indicator, and the existing rows stay visible during
        // a fetch.
        refreshBtn.isEnabled = !busy
    }

    private fun deliveryStatusLabel(rawStatus: String?): String {
        // Trimming and lowercasing let " Dispatch_Created " match. A null status or one that is
        // blank after trimming shows "-", and any unlisted value shows the unknown label.
        return when (rawStatus?.trim()?.lowercase()) {
            "awaiting_seller_confirmation" -> getString(R.string.food_customer_delivery_status_awaiting_seller_confirmation)
            "pending_dispatch" -> getString(R.string.food_customer_delivery_status_pending_dispatch)
            "dispatch_queued" -> getString(R.string.food_customer_delivery_status_dispatch_queued)
            "dispatch_creating" -> getString(R.string.food_customer_delivery_status_dispatch_creating)
            "dispatch_created" -> getString(R.string.food_customer_delivery_status_dispatch_created)
            "dispatch_failed" -> getString(R.string.food_customer_delivery_status_dispatch_failed)
            "dispatch_failed_timeout" -> getString(R.string.food_customer_delivery_status_dispatch_failed_timeout)
            null, "" -> "-"
            else -> getString(R.string.food_customer_delivery_status_unknown)
        }
    }
}
