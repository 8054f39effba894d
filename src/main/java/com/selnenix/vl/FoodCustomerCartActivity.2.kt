package com.selnenix.vl

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import kotlin.concurrent.thread

// Cart screen: wires the click listeners, loads the storefront and products in the background,
// then lays out the fulfillment choices.
class FoodCustomerCartActivity : AppCompatActivity() {
    companion object {
        private const val PAYMENT_ONLINE = "online"
        private const val PAYMENT_PAY_ON_PICKUP = "pay_on_pickup"
        private const val PAYMENT_CASH_COURIER = "cash_courier"
        private const val PAYMENT_CARD_COURIER = "card_courier"
    }

    private lateinit var statusText: TextView
    private lateinit var clearBtn: Button
    private lateinit var pickupCard: LinearLayout
    private lateinit var deliveryCard: LinearLayout
    private lateinit var pickupCheck: ImageView
    private lateinit var deliveryCheck: ImageView
    private lateinit var fulfillmentHintText: TextView
    private lateinit var zoneRow: LinearLayout
    private lateinit var pickZoneButton: ImageButton
    private lateinit var deliveryAddressRow: LinearLayout
    private lateinit var deliveryAddressEditBtn: ImageView
    private lateinit var paymentOnlineCard: LinearLayout
    private lateinit var paymentOnPickupChip: Chip
    private lateinit var paymentCashCourierCard: LinearLayout
    private lateinit var paymentCardCourierCard: LinearLayout
    private lateinit var scheduleAsapCard: LinearLayout
    private lateinit var schedulePlannedCard: LinearLayout
    private lateinit var scheduleDateBtn: TextView
    private lateinit var scheduleTimeBtn: TextView
    private lateinit var recipientActionText: TextView
    private lateinit var placeOrderBtn: Button

    private var storefrontId: Int = 0
    private var storefront: FoodStorefrontDto? = null
    private var products: List<FoodPublicProductDto> = emptyList()
    private var selectedFulfillmentMethod: String? = null
    private var availableDeliveryZones: List<CourierDeliveryZoneDto> = emptyList()
    private var selectedDeliveryZoneId: Int? = null
    private var isScheduledOrder: Boolean = false
    private var isUiBusy: Boolean = false

    private fun bindActions() {
        clearBtn.setOnClickListener { showClearCartDialog() }

        pickupCard.setOnClickListener { selectFulfillmentMethod("pickup") }
        deliveryCard.setOnClickListener { selectFulfillmentMethod("delivery") }
        zoneRow.setOnClickListener { showDeliveryZonePicker() }
        pickZoneButton.setOnClickListener { showDeliveryZonePicker() }
        deliveryAddressRow.setOnClickListener { showEditDeliveryAddressDialog() }
        deliveryAddressEditBtn.setOnClickListener { showEditDeliveryAddressDialog() }

        paymentOnlineCard.setOnClickListener { selectPaymentMethod(PAYMENT_ONLINE) }
        paymentOnPickupChip.setOnClickListener { selectPaymentMethod(PAYMENT_PAY_ON_PICKUP) }
        paymentCashCourierCard.setOnClickListener { selectPaymentMethod(PAYMENT_CASH_COURIER) }
        paymentCardCourierCard.setOnClickListener { selectPaymentMethod(PAYMENT_CARD_COURIER) }

        scheduleAsapCard.setOnClickListener {
            isScheduledOrder = false
            bindSchedule()
        }
        schedulePlannedCard.setOnClickListener {
            isScheduledOrder = true
            bindSchedule()
        }
        scheduleDateBtn.setOnClickListener { openDatePicker() }
        scheduleTimeBtn.setOnClickListener { openTimePicker() }
        recipientActionText.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        placeOrderBtn.setOnClickListener { placeOrder() }
    }

    private fun loadProductsAndRender() {
        // Ids of zero or below are rejected without a request, and busy is never set.
        if (storefrontId <= 0) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_bad_storefront)
            return
        }

        setBusy(true)
        statusText.visibility = View.GONE

        // Both requests run one after the other on one background thread. The products are fetched
        // even if the storefront fails, but that result is then ignored. Views are only touched
        // inside runOnUiThread.
        thread {
            val storefrontResult = runCatching { FoodMobileApi.fetchStorefrontById(storefrontId) }
            val loadResult = runCatching { FoodMobileApi.fetchProducts(storefrontId) }
            runOnUiThread {
                // Busy is cleared before any branch, so the screen is unlocked even when the early
                // error return is taken.
                setBusy(false)
                // Without the storefront the cart cannot be laid out, so only the error is shown.
                storefrontResult.exceptionOrNull()?.let { error ->
                    statusText.visibility = View.VISIBLE
                    statusText.text = error.message ?: getString(R.string.food_customer_network_error)
                    return@runOnUiThread
                }

                // This can be null if the fetch returns null. bindFulfillment then hides both
                // cards and leaves the hint empty.
                storefront = storefrontResult.getOrNull()
                bindFulfillment(storefront)
                bindSchedule()

                loadResult.onSuccess { loadedProducts ->
                    products = loadedProducts
                    dropUnavailableItems()
                    renderCart()
                }
                // Only one of onSuccess and this branch runs. On failure the cart is rendered
                // empty before the message shows, so stale products are never displayed.
                loadResult.exceptionOrNull()?.let {
                    products = emptyList()
                    renderCart()
                    statusText.visibility = View.VISIBLE
                    statusText.text = it.message ?: getString(R.string.food_customer_network_error)
                }
            }
        }
    }

    private fun bindFulfillment(storefront: FoodStorefrontDto?) {
        val supportsPickup = storefront?.supportsPickup == true
        val supportsDelivery = storefront?.supportsDelivery == true
        pickupCard.visibility = if (supportsPickup) View.VISIBLE else View.GONE
        deliveryCard.visibility = if (supportsDelivery) View.VISIBLE else View.GONE

        // Keep the current choice if the storefront supports it, otherwise fall back to what it offers.
        selectedFulfillmentMethod = when {
            // Order matters: a supported current choice wins, then pickup is preferred over
            // delivery. With neither supported the method still becomes "pickup", though its card
            // is hidden.
            selectedFulfillmentMethod == "delivery" && supportsDelivery -> "delivery"
            selectedFulfillmentMethod == "pickup" && supportsPickup -> "pickup"
            supportsPickup -> "pickup"
            supportsDelivery -> "delivery"
            else -> "pickup"
        }
        // A card shows as selected only if the storefront supports it. It is enabled only while
        // the screen is not busy.
        styleSelectionCard(pickupCard, pickupCheck, supportsPickup && selectedFulfillmentMethod == "pickup", supportsPickup && !isUiBusy)
        styleSelectionCard(deliveryCard, deliveryCheck, supportsDelivery && selectedFulfillmentMethod == "delivery", supportsDelivery && !isUiBusy)

        fulfillmentHintText.text = when {
            // A missing storefront gets an empty hint, not the bad-storefront text, which is used
            // only when a storefront offers neither method.
            storefront == null -> ""
            supportsPickup && supportsDelivery -> getString(R.string.food_customer_fulfillment_hint_both)
            supportsPickup -> getString(R.string.food_customer_fulfillment_hint_pickup_only)
            supportsDelivery -> getString(R.string.food_customer_fulfillment_hint_delivery_only)
            else -> getString(R.string.food_customer_bad_storefront)
        }

        // Zones are dropped when delivery is not selected, so a zone picked earlier does not
        // survive a switch to pickup.
        if (selectedFulfillmentMethod != "delivery") {
            availableDeliveryZones = emptyList()
            selectedDeliveryZoneId = null
        }

        // These run after the method and zones are settled, so the dependent sections see the
        // final values.
        renderDeliveryZoneSelection()
        updateZonePickerInteractivity()
        bindSchedule()
        bindPayment()
        bindRecipient()
    }

}
