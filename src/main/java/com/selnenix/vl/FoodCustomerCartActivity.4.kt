package com.selnenix.vl

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.time.ZoneId
import kotlin.concurrent.thread

class FoodCustomerCartActivity : AppCompatActivity() {
    private var userId: Int = 0
    private var storefrontId: Int = 0

    private var availableDeliveryZones: List<CourierDeliveryZoneDto> = emptyList()
    private var selectedFulfillmentMethod: String? = null
    private var selectedDeliveryZoneId: Int? = null

    private var products: List<FoodPublicProductDto> = emptyList()
    private val quantities: MutableMap<Int, Int> = linkedMapOf()

    private lateinit var itemsContainer: LinearLayout
    private lateinit var totalText: TextView

    private lateinit var statusText: TextView
    private lateinit var commentInput: EditText

    private lateinit var recipientActionText: TextView
    private lateinit var recipientAddressText: TextView
    private lateinit var recipientCard: LinearLayout
    private lateinit var recipientNameText: TextView
    private lateinit var recipientPhoneText: TextView
    private lateinit var deliveryAddressRow: LinearLayout
    private lateinit var deliveryAddressValueText: TextView

    private fun renderCart() {
        itemsContainer.removeAllViews()
        val productsById = products.associateBy { it.id }
        // Only positive quantities are shown, ordered by product id; ids with no loaded product
        // are skipped, but still count in updateTotal.
        val rows = quantities
            .filter { it.value > 0 }
            .entries
            .sortedBy { it.key }
            .mapNotNull { (productId, qty) ->
                productsById[productId]?.let { dto -> Pair(dto, qty) }
            }

        // The total is refreshed even for an empty cart so the footer and payment state show zero.
        if (rows.isEmpty()) {
            itemsContainer.addView(
                makeHintText(getString(R.string.food_customer_cart_empty))
            )
            updateTotal()
            return
        }

        rows.forEach { (dto, qty) ->
            val row = layoutInflater.inflate(R.layout.item_food_customer_cart_line, itemsContainer, false)
            val image = row.findViewById<ImageView>(R.id.foodCustomerCartLineImage)
            val title = row.findViewById<TextView>(R.id.foodCustomerCartLineTitle)
            val meta = row.findViewById<TextView>(R.id.foodCustomerCartLineMeta)
            val total = row.findViewById<TextView>(R.id.foodCustomerCartLineTotal)
            val minus = row.findViewById<TextView>(R.id.foodCustomerCartLineMinus)
            val plus = row.findViewById<TextView>(R.id.foodCustomerCartLinePlus)
            val qtyText = row.findViewById<TextView>(R.id.foodCustomerCartLineQty)
            val remove = row.findViewById<TextView>(R.id.foodCustomerCartLineRemove)

            title.text = dto.name
            val description = dto.description
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            meta.text = description ?: getString(R.string.food_customer_cart_line_price, dto.price)
            total.text = getString(R.string.food_customer_cart_line_total, dto.price * qty)
            qtyText.text = qty.toString()

            Glide.with(this)
                .load(dto.imageUrl?.let(NewsApi::resolveMediaUrl))
                .placeholder(R.drawable.ic_tile_food)
                .error(R.drawable.ic_tile_food)
                .centerCrop()
                .into(image)

            // qty is captured when the row is built; this is safe because each setQty re-renders
            // every row with fresh values.
            minus.setOnClickListener { setQty(dto.id, qty - 1) }
            plus.setOnClickListener { setQty(dto.id, qty + 1) }
            remove.setOnClickListener { showRemoveItemDialog(dto.id) }

            itemsContainer.addView(row)
        }

        updateTotal()
    }

    private fun bindRecipient() {
        val profile = authRepository.getCurrentProfile()
        val fullName = profile?.fullName?.trim().orEmpty()
        val phone = profile?.phone?.trim().orEmpty()
        val deliveryAddress = profile?.deliveryAddress?.trim().orEmpty()

        val nameMissing = fullName.isBlank()
        val phoneMissing = phone.isBlank()
        val isDelivery = selectedFulfillmentMethod == "delivery"
        val deliveryAddressMissing = deliveryAddress.isBlank()

        recipientNameText.text = if (nameMissing) {
            getString(R.string.food_customer_recipient_name_missing)
        } else {
            fullName
        }
        recipientPhoneText.text = if (phoneMissing) {
            getString(R.string.food_customer_recipient_phone_missing)
        } else {
            phone
        }
        recipientAddressText.visibility = if (isDelivery) View.GONE else View.VISIBLE
        recipientAddressText.text = getString(R.string.food_customer_recipient_pickup_hint)
        deliveryAddressRow.visibility = if (isDelivery) View.VISIBLE else View.GONE
        deliveryAddressValueText.text = if (deliveryAddressMissing) {
            getString(R.string.food_customer_recipient_delivery_address_missing)
        } else {
            deliveryAddress
        }

        recipientActionText.text = getString(R.string.food_customer_recipient_profile_action)

        // The card is only slightly dimmed when a required field is missing; the delivery address
        // is required only for delivery.
        recipientCard.alpha =
            if (nameMissing || phoneMissing || (isDelivery && deliveryAddressMissing)) 0.96f else 1f
    }

    private fun resolveServiceCityZone(): ZoneId {
        val raw = authRepository.getCurrentProfile()?.serviceCityTimezone?.trim().orEmpty()
        // A blank or unparseable zone id falls back to Europe/Moscow; ZoneId.of throws on an
        // invalid id, which runCatching absorbs.
        return if (raw.isBlank()) {
            ZoneId.of("Europe/Moscow")
        } else {
            runCatching { ZoneId.of(raw) }.getOrElse { ZoneId.of("Europe/Moscow") }
        }
    }

    private fun setQty(productId: Int, rawValue: Int) {
        // Quantities are clamped to 0..99; 0 or below drops the product from the map instead of
        // storing a zero.
        val next = rawValue.coerceIn(0, 99)
        if (next <= 0) {
            quantities.remove(productId)
        } else {
            quantities[productId] = next
        }
        persistQuantities()
        renderCart()
    }

    private fun persistQuantities() {
        // Every id still saved but no longer in quantities is written as 0 so removed lines stay
        // removed; then every current quantity is written again.
        val existing = FoodCartStore.loadQuantities(this, userId, storefrontId).keys
        val removed = existing - quantities.keys
        removed.forEach { productId ->
            FoodCartStore.setQuantity(this, userId, storefrontId, productId, 0)
        }
        quantities.forEach { (productId, qty) ->
            FoodCartStore.setQuantity(this, userId, storefrontId, productId, qty)
        }
    }

    private fun updateTotal() {
        val priceById = products.associate { it.id to it.price }
        // A price missing from products counts as 0, so the line adds nothing, but its quantity
        // still counts toward totalQty. Example: price 150 and qty 2 add 300.
        val totalAmount = quantities.entries.sumOf { (productId, qty) -> (priceById[productId] ?: 0) * qty }
        val totalQty = quantities.values.sum()
        totalText.text = getString(R.string.food_customer_total_format, totalQty, totalAmount)
        bindPayment()
    }

    /**
     * Uses the same rule as updateTotal: unknown prices count as 0.
     */
    private fun computeTotalAmount(): Int {
        val priceById = products.associate { it.id to it.price }
        return quantities.entries.sumOf { (productId, qty) -> (priceById[productId] ?: 0) * qty }
    }

    private fun placeOrder() {
        // Without a user id the order is dropped silently, with no status message.
        if (userId <= 0) return

        // This snapshot is taken on the UI thread, so later quantity edits do not change the items
        // sent.
        val orderQuantities = quantities.filterValues { it > 0 }
        if (orderQuantities.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_empty_cart)
            return
        }

        statusText.visibility = View.GONE
        val note = commentInput.text?.toString().orEmpty().trim().ifBlank { null }
        // Checks run in a fixed order: empty cart, delivery address, zone preview error, schedule.
        // The first failure stops the order.
        val deliveryAddress = authRepository.getCurrentProfile()?.deliveryAddress?.trim().orEmpty()
        if (selectedFulfillmentMethod == "delivery" && deliveryAddress.isBlank()) {
            showDeliveryAddressRequiredDialog()
            return
        }
        if (selectedFulfillmentMethod == "delivery") {
            // If no zone matches the selected id, there is no preview error, so the order is not
            // blocked here.
            val selectedZone = availableDeliveryZones.firstOrNull { it.id == selectedDeliveryZoneId }
            val previewError = selectedZone?.previewError?.takeIf { it.isNotBlank() }
            if (previewError != null) {
                statusText.visibility = View.VISIBLE
                statusText.text = previewError
                return
            }
        }
        val scheduleValidation = resolveScheduledForValidation()
        val scheduledForIso = when (scheduleValidation) {
            is ScheduleValidation.Error -> {
                statusText.visibility = View.VISIBLE
                statusText.text = scheduleValidation.message
                return
            }
            is ScheduleValidation.Success -> scheduleValidation.scheduledForIso
        }
        // The comment is saved only after every check has passed.
        FoodCartStore.setComment(this, userId, storefrontId, note)

        setBusy(true)
        thread {
            try {
                // The payment operation is resolved before the order is created; if it throws, no
                // order is sent and the catch block reports the error.
                val paymentOperation = resolveOrderPaymentOperation()
                val payload = orderQuantities.map { (productId, qty) ->
                    FoodCustomerOrderItemPayload(productCatalogItemId = productId, quantity = qty)
                }
                val order = NewsApi.createFoodCustomerPublicOrder(
                    userId = userId,
                    storefrontId = storefrontId,
                    comment = note,
                    deliveryAddress = deliveryAddress,
                    deliveryMethod = selectedFulfillmentMethod ?: MyBusinessFulfillmentOrderTypes.PICKUP,
                    courierDeliveryZoneId = selectedDeliveryZoneId,
                    scheduledFor = scheduledForIso,
                    items = payload
                )
                // The cart is cleared only after the server has returned the order, so a failed
                // request keeps the cart.
                runOnUiThread {
                    FoodCartStore.clearCart(this, userId, storefrontId)
                    quantities.clear()
                    renderCart()
                    startActivity(
                        Intent(this, FoodCustomerPaymentWaitingActivity::class.java)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_ORDER_ID, order.id)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_STOREFRONT_ID, storefrontId)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_SUCCESS_TITLE, order.number)
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_SUCCESS_DETAILS,
                                getString(
                                    R.string.food_customer_order_success_details,
                                    order.number,
                                    order.totalAmount
                                )
                            )
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_STORE_NAME,
                                order.storeDisplayName
                            )
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_OPERATION_ID, paymentOperation.id)
                            .putExtra(FoodCustomerPaymentWaitingActivity.EXTRA_PAYMENT_URL, paymentOperation.paymentUrl)
                            .putExtra(
                                FoodCustomerPaymentWaitingActivity.EXTRA_METHOD,
                                paymentOperation.requestedMethod.orEmpty()
                            )
                    )
                    finish()
                }
            } catch (exc: Exception) {
                runOnUiThread {
                    setBusy(false)
                    statusText.visibility = View.VISIBLE
                    // When a payment retry is pending, tapping the status text starts that payment
                    // again instead of placing a new order.
                    val retry = orderPaymentRetry
                    if (retry != null) {
                        statusText.text = "${exc.message}. ${getString(R.string.food_customer_order_payment_retry_hint)}"
                        statusText.setOnClickListener { startOrderPayment(retry) }
                    } else {
                        statusText.text = exc.message
                            ?: getString(R.string.food_customer_order_failed)
                    }
                }
            }
        }
    }

    companion object
}
