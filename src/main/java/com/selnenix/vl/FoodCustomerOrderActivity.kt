/*
 * Shows one food order to a customer and lets them refresh it, retry after a failed load, or open
 * the courier chat. onCreate reads the user and order ids from the intent, binds every view, wires
 * the back and refresh buttons, and then calls loadOrder. loadOrder fetches the order on a
 * background thread and hands the result back to the UI thread. On success it goes to renderOrder,
 * which fills every field and switches between the delivery and pickup layouts. On failure it
 * shows an error message and a dialog whose retry button calls loadOrder again.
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

class FoodCustomerOrderActivity : AppCompatActivity() {
    /**
     * Intent extra keys for this screen; they are read with getIntExtra, so callers must put Int
     * values under them.
     */
    companion object {
        const val EXTRA_USER_ID = "food_customer_user_id"
        const val EXTRA_ORDER_ID = "food_customer_order_id"
    }

    private lateinit var titleText: TextView
    private lateinit var statusMessageText: TextView
    private lateinit var statusText: TextView
    private lateinit var summaryText: TextView
    private lateinit var createdAtText: TextView
    private lateinit var fulfillmentTitleText: TextView
    private lateinit var fulfillmentText: TextView
    private lateinit var dueAtText: TextView
    private lateinit var deliveryStatusText: TextView
    private lateinit var courierRequestText: TextView
    private lateinit var deliveryZoneText: TextView
    private lateinit var deliveryAddressText: TextView
    private lateinit var chatButton: Button
    private lateinit var commentCard: View
    private lateinit var commentText: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var refreshBtn: Button

    /**
     * Zero means "missing": onCreate clamps negative extras to 0, so loadOrder's positivity check
     * rejects both absent and negative ids.
     */
    private var userId: Int = 0
    private var orderId: Int = 0
    /**
     * Lazy, so the repository is only built when renderOrder needs the profile timezone as a
     * fallback.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_food_customer_order)
        WindowInsetsHelper.applyToContentRoot(this)

        // A missing extra reads as the default 0, and a value such as -5 is raised to 0 by
        // coerceAtLeast.
        userId = intent.getIntExtra(EXTRA_USER_ID, 0).coerceAtLeast(0)
        orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0).coerceAtLeast(0)

        titleText = findViewById(R.id.foodCustomerOrderTitle)
        statusMessageText = findViewById(R.id.foodCustomerOrderStatusMessage)
        statusText = findViewById(R.id.foodCustomerOrderStatus)
        summaryText = findViewById(R.id.foodCustomerOrderSummary)
        createdAtText = findViewById(R.id.foodCustomerOrderCreatedAt)
        fulfillmentTitleText = findViewById(R.id.foodCustomerOrderFulfillmentTitle)
        fulfillmentText = findViewById(R.id.foodCustomerOrderFulfillment)
        dueAtText = findViewById(R.id.foodCustomerOrderDueAt)
        deliveryStatusText = findViewById(R.id.foodCustomerOrderDeliveryStatus)
        courierRequestText = findViewById(R.id.foodCustomerOrderCourierRequest)
        deliveryZoneText = findViewById(R.id.foodCustomerOrderDeliveryZone)
        deliveryAddressText = findViewById(R.id.foodCustomerOrderDeliveryAddress)
        chatButton = findViewById(R.id.foodCustomerOrderChatBtn)
        commentCard = findViewById(R.id.foodCustomerOrderCommentCard)
        commentText = findViewById(R.id.foodCustomerOrderComment)
        itemsContainer = findViewById(R.id.foodCustomerOrderItemsContainer)
        refreshBtn = findViewById(R.id.foodCustomerOrderRefreshBtn)

        titleText.text = getString(R.string.food_customer_order_title, orderId)
        findViewById<View>(R.id.foodCustomerOrderBack).setOnClickListener { finish() }
        refreshBtn.setOnClickListener { loadOrder() }

        loadOrder()
    }

    private fun loadOrder() {
        // With a bad id no request is made and the refresh button is left enabled, so the error
        // message stays until the screen is reopened with valid extras.
        if (userId <= 0 || orderId <= 0) {
            statusMessageText.visibility = View.VISIBLE
            statusMessageText.text = getString(R.string.food_customer_bad_order_context)
            return
        }

        statusMessageText.visibility = View.GONE
        // The button is disabled while a fetch runs and re-enabled on the UI thread for both
        // outcomes, so repeated taps cannot start overlapping loads.
        refreshBtn.isEnabled = false
        thread {
            // runCatching turns any exception from the network call into a failed Result, so the
            // worker thread does not crash; views are only touched inside runOnUiThread.
            val result = runCatching { FoodMobileApi.fetchOrderById(userId, orderId) }
            runOnUiThread {
                refreshBtn.isEnabled = true
                result.onSuccess(::renderOrder)
                result.onFailure { error ->
                    val msg = FoodCustomerErrorUi.message(this, error)
                    statusMessageText.visibility = View.VISIBLE
                    statusMessageText.text = msg
                    // Retry re-enters loadOrder from the top, so it repeats the id check and the
                    // button disabling before fetching again.
                    FoodMessageDialog.show(
                        this,
                        title = getString(R.string.food_customer_dialog_load_error_title),
                        message = msg,
                        positiveLabel = getString(R.string.food_customer_dialog_retry),
                        negativeLabel = getString(R.string.food_customer_dialog_close),
                        onPositive = ::loadOrder,
                    )
                }
            }
        }
    }

    private fun renderOrder(order: FoodCustomerOrderDto) {
        statusText.text = FoodCustomerOrderStatusUi.label(this, order.status)
        FoodCustomerOrderStatusUi.applyStyle(statusText, order.status)
        statusMessageText.visibility = View.GONE

        summaryText.text = getString(R.string.food_customer_order_summary, order.itemsCount, order.totalAmount)
        // The order's own city timezone is preferred; if it is null the current profile's is used,
        // and if both are null, null is passed to FoodDateTime.format.
        val orderTimezone = order.serviceCityTimezone ?: authRepository.getCurrentProfile()?.serviceCityTimezone
        createdAtText.text = getString(
            R.string.food_customer_order_created_at,
            FoodDateTime.format(order.createdAt, orderTimezone)
        )

        // The method is trimmed and compared case-insensitively, so " Delivery " counts as
        // delivery; a null or any other value falls back to the pickup layout.
        val isDelivery = order.fulfillmentMethod?.trim().equals("delivery", ignoreCase = true)
        val fulfillmentLabel = if (isDelivery) {
            getString(R.string.food_customer_fulfillment_delivery)
        } else {
            getString(R.string.food_customer_fulfillment_pickup)
        }
        fulfillmentTitleText.text = if (isDelivery) {
            getString(R.string.food_customer_order_section_fulfillment_delivery)
        } else {
            getString(R.string.food_customer_order_section_fulfillment_pickup)
        }
        fulfillmentText.text = getString(R.string.food_customer_order_fulfillment_method, fulfillmentLabel)
        // A pickup order without any requested time is shown as "as soon as possible"
        val dueAtValue = if (!isDelivery && order.customerDueAt.isNullOrBlank() && order.scheduledFor.isNullOrBlank()) {
            getString(R.string.food_customer_order_due_at_asap)
        } else {
            // The elvis operator only skips null, so a blank but non-null customerDueAt is
            // formatted as is rather than falling back to scheduledFor; a delivery order with both
            // fields null passes null.
            formatOrderDateTime(order.customerDueAt ?: order.scheduledFor, order.serviceCityTimezone ?: authRepository.getCurrentProfile()?.serviceCityTimezone)
        }
        dueAtText.text = getString(R.string.food_customer_order_due_at, dueAtValue)
        // Pickup orders always show the "not required" text, whatever deliveryStatus the server
        // sends.
        deliveryStatusText.text = if (isDelivery) {
            getString(R.string.food_customer_order_delivery_status, deliveryStatusLabel(order.deliveryStatus))
        } else {
            getString(R.string.food_customer_order_delivery_status, getString(R.string.food_customer_order_delivery_status_not_required))
        }
        // For delivery, a courier request id of 42 is shown as "#42", and a null id shows the "not
        // created" text.
        courierRequestText.text = getString(
            R.string.food_customer_order_courier_request,
            if (isDelivery) order.courierRequestId?.let { "#$it" } ?: getString(R.string.food_customer_order_courier_request_not_created)
            else getString(R.string.food_customer_order_courier_request_not_required)
        )
        deliveryZoneText.visibility = if (isDelivery) View.VISIBLE else View.GONE
        if (isDelivery) {
            // The zone label falls back in order: the zone title, then the fallback text built
            // from the zone id, then the empty-zone text.
            val deliveryZoneLabel = order.deliveryZoneTitle
                ?: order.deliveryZoneId?.let { getString(R.string.food_customer_order_delivery_zone_fallback, it) }
                ?: getString(R.string.food_customer_order_delivery_zone_empty)
            deliveryZoneText.text = getString(R.string.food_customer_order_delivery_zone, deliveryZoneLabel)
        }
        deliveryAddressText.visibility = if (isDelivery) View.VISIBLE else View.GONE
        if (isDelivery) {
            deliveryAddressText.text = getString(
                R.string.food_customer_order_delivery_address,
                order.deliveryAddress ?: getString(R.string.food_customer_order_delivery_address_empty),
            )
        }
        // Chat is offered only for delivery orders with a positive courier request id; null counts
        // as 0, so it hides the button.
        val canOpenChat = isDelivery && (order.courierRequestId ?: 0) > 0
        chatButton.visibility = if (canOpenChat) View.VISIBLE else View.GONE
        // The listener is replaced on every render, so it always uses the latest order; the null
        // check returns early even though the button is hidden in that case.
        chatButton.setOnClickListener {
            val courierRequestId = order.courierRequestId ?: return@setOnClickListener
            startActivity(
                Intent(this, CourierRequestChatActivity::class.java).apply {
                    putExtra("courier_chat_user_id", userId)
                    putExtra("courier_chat_request_id", courierRequestId)
                }
            )
        }

        // A null comment becomes an empty string and whitespace is trimmed, so a comment of spaces
        // hides the card.
        val comment = order.comment?.trim().orEmpty()
        commentCard.visibility = if (comment.isBlank()) View.GONE else View.VISIBLE
        if (comment.isNotBlank()) {
            commentText.text = getString(R.string.food_customer_order_comment, comment)
        }

        // Old rows are cleared first so that a refresh does not duplicate lines; an empty items
        // list leaves the container empty. Each row is inflated with attachToRoot false to get the
        // container's layout params, then added explicitly.
        itemsContainer.removeAllViews()
        order.items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_order_line, itemsContainer, false)
            row.findViewById<TextView>(R.id.foodCustomerOrderLineTitle).text = item.productName
            row.findViewById<TextView>(R.id.foodCustomerOrderLineMeta).text =
                getString(R.string.food_customer_order_line_qty_price, item.quantity, item.unitPrice)
            row.findViewById<TextView>(R.id.foodCustomerOrderLineTotal).text =
                getString(R.string.food_customer_order_line_total_short, item.lineTotal)
            itemsContainer.addView(row)
        }
    }

    /**
     * Delegates directly to FoodDateTime.format and keeps the due-time formatting in one place.
     */
    private fun formatOrderDateTime(raw: String?, timeZone: String?): String {
        return FoodDateTime.format(raw, timeZone)
    }

    private fun deliveryStatusLabel(status: String?): String {
        // The status is trimmed and lowercased before matching, so " Dispatch_Created " maps to
        // the dispatch-created label. Null or whitespace-only input shows "-", and any
        // unrecognised value gets the unknown-status label.
        return when (status?.trim()?.lowercase()) {
            "pending_dispatch" -> getString(R.string.food_customer_delivery_status_pending_dispatch)
            "dispatch_queued" -> getString(R.string.food_customer_delivery_status_dispatch_queued)
            "dispatch_creating" -> getString(R.string.food_customer_delivery_status_dispatch_creating)
            "dispatch_created" -> getString(R.string.food_customer_delivery_status_dispatch_created)
            "dispatch_failed" -> getString(R.string.food_customer_delivery_status_dispatch_failed)
            "dispatch_failed_timeout" -> getString(R.string.food_customer_delivery_status_dispatch_failed_timeout)
            "awaiting_seller_confirmation" -> getString(R.string.food_customer_delivery_status_awaiting_seller_confirmation)
            null, "" -> "-"
            else -> getString(R.string.food_customer_delivery_status_unknown)
        }
    }
}
