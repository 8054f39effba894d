/*
 * Shows one seller organization's delivery list and links each row to an order or delivery detail
 * screen. The user, organization and optional push-request ids come from the launching intent and
 * are fed into the view model's factory. The screen gets callbacks that start the detail
 * activities with those ids. The list reloads on every resume. When a positive open-request id is
 * present, the activity watches the view model's state and opens that delivery once, keeping a
 * flag in saved state so a recreated activity does not open it again.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveriesUiState
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveriesViewModel
import com.selnenix.vl.food_seller.deliveries.components.FoodSellerDeliveriesScreen
import com.selnenix.vl.food_seller.deliveries.deliveryChargeTokens
import kotlinx.coroutines.launch

class FoodSellerDeliveriesActivity : AppCompatActivity() {
    private var userId: Int = 0
    private var organizationId: Int = 0
    private var organizationName: String = ""
    /**
     * Zero means no delivery was requested; a positive value is the request id to open once it
     * appears in the loaded list.
     */
    private var pendingOpenRequestId: Int = 0
    /**
     * Set once the push-requested delivery has been opened; it is saved and restored so rotation
     * or process recreation does not reopen it.
     */
    private var hasOpenedPushRequest: Boolean = false

    internal lateinit var viewModel: FoodSellerDeliveriesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // coerceAtLeast(0) turns a negative extra into 0, the same as a missing one, so later
        // checks only need to test for values of zero or below.
        userId = intent.getIntExtra("food_user_id", 0).coerceAtLeast(0)
        organizationId = intent.getIntExtra("food_organization_id", 0).coerceAtLeast(0)
        organizationName = intent.getStringExtra("food_organization_name").orEmpty()
        pendingOpenRequestId = intent.getIntExtra(EXTRA_OPEN_REQUEST_ID, 0).coerceAtLeast(0)
        // On a first launch there is no saved bundle, so the flag starts false.
        hasOpenedPushRequest = savedInstanceState?.getBoolean(STATE_HAS_OPENED_PUSH_REQUEST, false) ?: false
        // The provider returns the existing view model after a configuration change, so the
        // factory arguments only matter the first time it is created.
        viewModel = ViewModelProvider(
            this,
            FoodSellerDeliveriesViewModel.Factory(application, userId, organizationId, organizationName)
        )[FoodSellerDeliveriesViewModel::class.java]

        // A blank name falls back to a formatted string built from the organization id. The detail
        // intents still receive the raw, possibly empty, name.
        val title = organizationName.ifBlank { getString(R.string.food_seller_org_fallback, organizationId) }
        setContent {
            FoodSellerDeliveriesScreen(
                vm = viewModel,
                orgName = title,
                onBack = ::finish,
                onOpenDelivery = { openDeliveryDetails(it.raw) },
                onOpenOrder = { openOrder(it.orderId) }
            )
        }

        observePushOpen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_HAS_OPENED_PUSH_REQUEST, hasOpenedPushRequest)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so coming back from a
        // detail screen refreshes the list.
        viewModel.load()
    }

    // Opens the delivery requested by a push notification once it shows up in the loaded list.
    private fun observePushOpen() {
        // Without a positive request id, no state collector is started at all.
        if (pendingOpenRequestId <= 0) return

        lifecycleScope.launch {
            // Collection restarts on each return to STARTED. Without the flag check below, the
            // delivery would reopen whenever the user comes back to this screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    if (hasOpenedPushRequest) return@collect
                    // Only Content states are searched. If the id never shows up in a loaded list,
                    // nothing is opened and the collector keeps waiting.
                    val content = state as? FoodSellerDeliveriesUiState.Content ?: return@collect
                    content.items.firstOrNull { it.raw.id == pendingOpenRequestId }?.let { item ->
                        hasOpenedPushRequest = true
                        openDeliveryDetails(item.raw)
                    }
                }
            }
        }
    }

    private fun openOrder(orderId: Int) {
        // Order ids of zero or below are ignored, and no screen is opened.
        if (orderId <= 0) return
        startActivity(
            Intent(this, FoodSellerOrderDetailActivity::class.java)
                .putExtra("food_user_id", userId)
                .putExtra("food_organization_id", organizationId)
                .putExtra("food_organization_name", organizationName)
                .putExtra("food_seller_order_id", orderId)
        )
    }

    private fun openDeliveryDetails(item: FoodSellerCourierRequestListItemDto) {
        // Every list-item field is flattened into its own prefixed extra. The payer name falls
        // back first to a formatted organization-id string, then to a dash. A missing food order
        // id or payment amount becomes 0, and collectionFailureComment takes precedence over
        // disputeComment.
        val intent = Intent(this, FoodSellerDeliveryDetailActivity::class.java)
            .putExtra("food_seller_delivery_detail_user_id", userId)
            .putExtra("food_seller_delivery_detail_organization_id", organizationId)
            .putExtra("food_seller_delivery_detail_organization_name", organizationName)
            .putExtra("food_seller_delivery_detail_delivery_id", item.id)
            .putExtra("food_seller_delivery_detail_delivery_public_code", item.publicCode)
            .putExtra("food_seller_delivery_detail_status", item.status)
            .putExtra("food_seller_delivery_detail_source_type", item.sourceType)
            .putExtra("food_seller_delivery_detail_food_order_id", item.foodOrderId ?: 0)
            .putExtra("food_seller_delivery_detail_pickup_point_title", item.pickupPointTitle)
            .putExtra("food_seller_delivery_detail_pickup_point_address", item.pickupPointAddress)
            .putExtra("food_seller_delivery_detail_service_city_timezone", item.serviceCityTimezone)
            .putExtra("food_seller_delivery_detail_delivery_address", item.deliveryAddress)
            .putExtra("food_seller_delivery_detail_scheduled_for", item.scheduledFor)
            .putExtra("food_seller_delivery_detail_delivery_deadline_at", item.deliveryDeadlineAt)
            .putExtra(
                "food_seller_delivery_detail_payer_name",
                item.payerOrganizationName
                    ?: item.payerOrganizationId?.let { getString(R.string.food_seller_order_delivery_payer_org_fallback, it) }
                    ?: "-"
            )
            .putExtra("food_seller_delivery_detail_recipient_name", item.recipientName)
            .putExtra("food_seller_delivery_detail_recipient_phone", item.recipientPhone)
            .putExtra("food_seller_delivery_detail_accepted_courier_name", item.acceptedCourierName)
            .putExtra("food_seller_delivery_detail_accepted_courier_phone", item.acceptedCourierPhone)
            .putExtra("food_seller_delivery_detail_accepted_courier_type", item.acceptedCourierType)
            .putExtra("food_seller_delivery_detail_accepted_courier_bicycle_model", item.acceptedCourierBicycleModel)
            .putExtra("food_seller_delivery_detail_accepted_courier_car_brand", item.acceptedCourierCarBrand)
            .putExtra("food_seller_delivery_detail_accepted_courier_car_model", item.acceptedCourierCarModel)
            .putExtra("food_seller_delivery_detail_accepted_courier_car_plate", item.acceptedCourierCarPlate)
            .putExtra("food_seller_delivery_detail_customer_comment", item.customerComment)
            .putExtra("food_seller_delivery_detail_charged_tokens", item.deliveryChargeTokens())
            .putExtra("food_seller_delivery_detail_created_at", item.createdAt)
            .putExtra("food_seller_delivery_detail_updated_at", item.updatedAt)
            .putExtra("food_seller_delivery_detail_customer_payment_method", item.customerPayment?.expectedMethod)
            .putExtra("food_seller_delivery_detail_customer_payment_actual_method", item.customerPayment?.actualMethod)
            .putExtra("food_seller_delivery_detail_customer_payment_status", item.customerPayment?.status)
            .putExtra("food_seller_delivery_detail_customer_payment_amount_kopecks", item.customerPayment?.amountKopecks ?: 0)
            .putExtra(
                "food_seller_delivery_detail_customer_payment_comment",
                item.customerPayment?.collectionFailureComment ?: item.customerPayment?.disputeComment
            )
            .putExtra("food_seller_delivery_detail_share_link_sent", item.recipientLinkSent)
            .putExtra("food_seller_delivery_detail_contains_energy_drinks_18_plus", item.containsEnergyDrinks18Plus)
            .putExtra("food_seller_delivery_detail_share_link_opened_at", item.recipientLinkOpenedAt)
        // Only a non-null estimate is added, so the detail screen sees no such key at all, rather
        // than a null, when there is no estimate.
        item.estimatedTokens?.let { intent.putExtra("food_seller_delivery_detail_estimated_tokens", it) }
        startActivity(intent)
    }

    companion object {
        /**
         * Public extra key, read in onCreate, that holds the delivery id to open automatically.
         */
        const val EXTRA_OPEN_REQUEST_ID = "food_seller_deliveries_open_request_id"

        /**
         * Private bundle key that stores the opened-once flag across recreation.
         */
        private const val STATE_HAS_OPENED_PUSH_REQUEST = "food_seller_deliveries_has_opened_push_request"
    }
}
