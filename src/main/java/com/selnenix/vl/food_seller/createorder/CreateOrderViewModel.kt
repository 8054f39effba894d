/*
 * Runs a form for creating a manual food order. It loads the storefront, its active products and a
 * city timezone on a worker thread, then posts the results back to the main looper to update the
 * Compose-observed uiState. Each edit replaces uiState with a copy. Changes to fulfillment or
 * schedule re-request delivery zones, and a version counter discards late replies. submitOrder
 * validates a snapshot of the state, maps it to API strings and sends it on a worker thread.
 * Toasts and navigation are delivered as one-shot events through a buffered channel. Zone quotes
 * only load after loadInitialData succeeds, because storefrontId stays 0 until then.
 */
package com.selnenix.vl.food_seller.createorder

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.R
import java.time.Instant
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * userId and organizationId must both be positive; otherwise loadInitialData stops early and shows
 * the bad-context banner.
 */
class CreateOrderViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    organizationName: String,
) : AndroidViewModel(application) {

    /**
     * Written only on the main thread: worker threads hand their results to mainHandler, and the
     * posted block replaces the state.
     */
    var uiState by mutableStateOf(CreateOrderUiState(organizationName = organizationName))
        private set

    /**
     * trySend never suspends; once the buffer is full, further events are dropped rather than
     * queued.
     */
    private val _events = Channel<CreateOrderEvent>(Channel.BUFFERED)
    val events: Flow<CreateOrderEvent> = _events.receiveAsFlow()

    /**
     * Stays 0 until the initial load succeeds. refreshQuoteIfNeeded treats any value of 0 or less
     * as having no storefront, and submitOrder sends whatever value it holds.
     */
    private var storefrontId: Int = 0
    /**
     * Raised on every quote request and every zone reset, so only the reply whose captured version
     * still matches may touch uiState.
     */
    @Volatile private var quoteVersion: Int = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Makes loadInitialData run once per instance, so a failed load is not retried by later calls.
     */
    private var hasLoaded = false

    private fun text(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    private fun toast(resId: Int) {
        _events.trySend(CreateOrderEvent.ShowToast(text(resId)))
    }

    fun loadInitialData() {
        if (hasLoaded) return
        hasLoaded = true
        if (userId <= 0 || organizationId <= 0) {
            uiState = uiState.copy(
                isContextLoading = false,
                bannerMessage = text(R.string.food_seller_bad_context),
                bannerIsError = true,
            )
            return
        }
        uiState = uiState.copy(
            isContextLoading = true,
            bannerMessage = text(R.string.food_seller_create_loading),
            bannerIsError = false,
        )
        // Network calls run on a plain thread so the main thread is not blocked; their outcome is
        // collected with runCatching.
        thread {
            val result = runCatching {
                // A missing storefront is turned into an exception, so its localized message
                // becomes the error banner in onFailure.
                val storefront = FoodSellerApi.getStorefront(organizationId, userId)
                    ?: throw IllegalStateException(text(R.string.food_seller_storefront_not_created))
                // Keeps only active products of this storefront, sorted case-insensitively with
                // the default locale.
                val products = FoodSellerApi.fetchProducts(organizationId, userId)
                    .filter { it.storefrontId == storefront.id && it.isActive }
                    .sortedBy { it.name.lowercase(Locale.getDefault()) }
                // A failed or blank timezone lookup does not fail the whole load; it falls back to
                // a fixed zone id.
                val tz = runCatching {
                    FoodSellerApi.fetchFreeCourierCallContext(organizationId, userId).serviceCityTimezone
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Europe/Moscow"
                Triple(storefront.id, products, tz)
            }
            mainHandler.post {
                result.onSuccess { (sfId, products, tz) ->
                    storefrontId = sfId
                    uiState = uiState.copy(
                        isContextLoading = false,
                        bannerMessage = null,
                        products = products,
                        selectedProductId = products.firstOrNull()?.id,
                        serviceCityTimezone = tz,
                    )
                    // storefrontId is now set, so zones can load if delivery is already chosen.
                    refreshQuoteIfNeeded()
                }
                result.onFailure { e ->
                    uiState = uiState.copy(
                        isContextLoading = false,
                        bannerMessage = e.message ?: text(R.string.food_seller_network_error),
                        bannerIsError = true,
                    )
                }
            }
        }
    }

    fun onPhoneChange(v: String) {
        uiState = uiState.copy(phone = v)
    }

    fun onNameChange(v: String) {
        uiState = uiState.copy(name = v)
    }

    fun onAddressChange(v: String) {
        uiState = uiState.copy(address = v)
    }

    fun onCommentChange(v: String) {
        uiState = uiState.copy(comment = v)
    }

    /**
     * Keeps only digits, for example "1a2" becomes "12". An empty result is allowed, and
     * addProduct reads it as 1.
     */
    fun onQtyChange(v: String) {
        uiState = uiState.copy(qtyText = v.filter { it.isDigit() })
    }

    fun onProductSelected(productId: Int) {
        uiState = uiState.copy(selectedProductId = productId)
    }

    fun onZoneSelected(zoneId: Int) {
        uiState = uiState.copy(selectedZoneId = zoneId)
    }

    fun onPaymentChange(method: PaymentMethod) {
        uiState = uiState.copy(payment = method)
    }

    /**
     * The API call may create a recipient. A found customer only fills name and address fields
     * that are still blank, so typed values are never overwritten.
     */
    fun lookupCustomer() {
        val phone = uiState.phone.trim()
        if (phone.isBlank()) {
            toast(R.string.food_seller_create_validation_phone)
            return
        }
        uiState = uiState.copy(isLookupBusy = true)
        thread {
            val result = runCatching { FoodSellerApi.findOrCreateCourierRecipientByPhone(organizationId, userId, phone) }
            mainHandler.post {
                // The busy flag is cleared before the result is handled, so it resets on both
                // success and failure.
                uiState = uiState.copy(isLookupBusy = false)
                result.onSuccess { dto ->
                    if (dto.found) {
                        uiState = uiState.copy(
                            customerState = CustomerState.FOUND,
                            name = uiState.name.ifBlank { dto.name },
                            address = uiState.address.ifBlank {
                                // If the server address is missing or blank, the current address
                                // is kept unchanged.
                                dto.deliveryAddress?.takeIf { it.isNotBlank() } ?: uiState.address
                            },
                        )
                    } else {
                        uiState = uiState.copy(customerState = CustomerState.NEW)
                    }
                }
                result.onFailure { e ->
                    _events.trySend(CreateOrderEvent.ShowToast(e.message ?: text(R.string.food_seller_network_error)))
                }
            }
        }
    }

    /**
     * Keeps payment consistent with fulfillment: delivery cannot use PICKUP, and pickup cannot use
     * courier payments; either conflict falls back to ONLINE. For example, switching to pickup
     * with CASH_COURIER gives ONLINE and clears the zone.
     */
    fun onFulfillmentChange(method: FulfillmentMethod) {
        val delivery = method == FulfillmentMethod.DELIVERY
        var next = uiState.copy(fulfillment = method)
        if (delivery && next.payment == PaymentMethod.PICKUP) {
            next = next.copy(payment = PaymentMethod.ONLINE)
        }
        if (!delivery &&
            (next.payment == PaymentMethod.CASH_COURIER || next.payment == PaymentMethod.CARD_COURIER)
        ) {
            next = next.copy(payment = PaymentMethod.ONLINE)
        }
        if (!delivery) {
            next = next.copy(selectedZoneId = null)
        }
        uiState = next
        refreshQuoteIfNeeded()
    }

    fun onScheduleChange(mode: ScheduleMode) {
        // ASAP drops any picked instant; switching to SCHEDULED keeps an earlier instant if one
        // exists.
        uiState = if (mode == ScheduleMode.ASAP) {
            uiState.copy(schedule = mode, scheduledInstant = null)
        } else {
            uiState.copy(schedule = mode)
        }
        refreshQuoteIfNeeded()
    }

    fun onScheduledInstantPicked(instant: Instant) {
        uiState = uiState.copy(schedule = ScheduleMode.SCHEDULED, scheduledInstant = instant)
        refreshQuoteIfNeeded()
    }

    fun addProduct() {
        val selected = uiState.selectedProduct ?: return
        // "0" becomes 1 through coerceAtLeast. Empty or too-large text gives null from toIntOrNull
        // and also becomes 1.
        val qty = uiState.qtyText.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        val items = uiState.draftItems.toMutableList()
        val existing = items.indexOfFirst { it.productId == selected.id }
        // The same product merges into its existing line, for example quantity 2 plus "3" gives 5,
        // instead of adding a duplicate row.
        if (existing >= 0) {
            val item = items[existing]
            items[existing] = item.copy(quantity = item.quantity + qty)
        } else {
            items += DraftItem(
                productId = selected.id,
                productName = selected.name,
                unitPrice = selected.price,
                quantity = qty,
                imageUrl = selected.imageUrl,
            )
        }
        // Resets the quantity field to "1" for the next addition.
        uiState = uiState.copy(draftItems = items, qtyText = "1")
    }

    fun incItem(productId: Int) {
        val items = uiState.draftItems.map {
            if (it.productId == productId) it.copy(quantity = it.quantity + 1) else it
        }
        uiState = uiState.copy(draftItems = items)
    }

    fun decItem(productId: Int) {
        val items = uiState.draftItems.map {
            // Never goes below 1; removeItem is the only way to drop a line.
            if (it.productId == productId && it.quantity > 1) it.copy(quantity = it.quantity - 1) else it
        }
        uiState = uiState.copy(draftItems = items)
    }

    fun removeItem(productId: Int) {
        uiState = uiState.copy(draftItems = uiState.draftItems.filterNot { it.productId == productId })
    }

    private fun refreshQuoteIfNeeded() {
        // Without delivery or a storefront, bumping the version invalidates any request still in
        // flight, and zones are cleared.
        if (!uiState.isDelivery || storefrontId <= 0) {
            quoteVersion++
            uiState = uiState.copy(zones = emptyList(), selectedZoneId = null, isQuoteLoading = false)
            return
        }
        val version = ++quoteVersion
        // Instant.toString gives an ISO-8601 string; with no picked instant, null is sent.
        val at = uiState.scheduledInstant?.toString()
        uiState = uiState.copy(isQuoteLoading = true)
        thread {
            val quoteResult = runCatching { FoodSellerApi.fetchFreeCourierQuote(organizationId, userId, at) }
            mainHandler.post {
                // A newer quote request has been started; drop this stale response.
                if (version != quoteVersion) return@post
                // Reached only by the newest request, so a stale reply cannot clear the loading
                // flag of a newer one.
                uiState = uiState.copy(isQuoteLoading = false)
                quoteResult.onSuccess { data ->
                    val zones = data.items.sortedBy { it.title.orEmpty() }
                    // Keeps the chosen zone only if the new quote still offers it.
                    val selected = uiState.selectedZoneId
                        ?.takeIf { id -> zones.any { it.id == id } }
                    uiState = uiState.copy(
                        zones = zones,
                        selectedZoneId = selected,
                    )
                }
                // A failed quote clears the zones without any toast, so a delivery order then
                // fails the zone check in submitOrder.
                quoteResult.onFailure {
                    uiState = uiState.copy(zones = emptyList(), selectedZoneId = null)
                }
            }
        }
    }

    fun submitOrder() {
        // Reads uiState once, so edits made while the request runs do not change what is sent.
        // Checks run in order, and the first one that fails shows its toast and stops.
        val state = uiState
        val phone = state.phone.trim()
        val name = state.name.trim()
        if (phone.isBlank()) {
            toast(R.string.food_seller_create_validation_phone)
            return
        }
        if (name.isBlank()) {
            toast(R.string.food_seller_create_validation_name)
            return
        }
        if (state.draftItems.isEmpty()) {
            toast(R.string.food_seller_create_validation_items)
            return
        }
        if (state.isDelivery) {
            if (state.address.trim().isBlank()) {
                toast(R.string.food_seller_create_validation_address)
                return
            }
            // A null zone is treated as 0, so both null and non-positive ids are rejected.
            if ((state.selectedZoneId ?: 0) <= 0) {
                toast(R.string.food_seller_create_validation_zone)
                return
            }
        }
        if (state.schedule == ScheduleMode.SCHEDULED && state.scheduledInstant == null) {
            toast(R.string.food_seller_create_validation_schedule)
            return
        }

        val fulfillment = if (state.isDelivery) "delivery" else "pickup"
        // Maps each enum value to the wire string the API expects.
        val payment = when (state.payment) {
            PaymentMethod.PICKUP -> "pay_on_pickup"
            PaymentMethod.CASH_COURIER -> "cash_courier"
            PaymentMethod.CARD_COURIER -> "card_courier"
            PaymentMethod.ONLINE -> "online"
        }
        val items = state.draftItems.map { it.productId to it.quantity }
        // A leftover instant is sent only in SCHEDULED mode, formatted as ISO-8601.
        val scheduledAt = state.scheduledInstant?.takeIf { state.schedule == ScheduleMode.SCHEDULED }?.toString()

        uiState = uiState.copy(
            isSubmitBusy = true,
            bannerMessage = text(R.string.food_seller_create_creating),
            bannerIsError = false,
        )
        thread {
            val orderResult = runCatching {
                FoodSellerApi.createManualOrder(
                    organizationId = organizationId,
                    storefrontId = storefrontId,
                    userId = userId,
                    customerPhone = phone,
                    customerName = name,
                    items = items,
                    fulfillmentMethod = fulfillment,
                    paymentMethod = payment,
                    scheduledFor = scheduledAt,
                    deliveryAddress = if (state.isDelivery) state.address.trim() else null,
                    deliveryZoneId = if (state.isDelivery) state.selectedZoneId else null,
                    comment = state.comment.trim().takeIf { it.isNotBlank() },
                )
            }
            mainHandler.post {
                // Busy state and progress banner are cleared for both outcomes before the result
                // is handled.
                uiState = uiState.copy(isSubmitBusy = false, bannerMessage = null)
                orderResult.onSuccess { dto ->
                    _events.trySend(CreateOrderEvent.Navigate(dto.id))
                }
                orderResult.onFailure { e ->
                    val msg = e.message ?: text(R.string.food_seller_network_error)
                    uiState = uiState.copy(bannerMessage = msg, bannerIsError = true)
                    _events.trySend(CreateOrderEvent.ShowToast(msg))
                }
            }
        }
    }

    /**
     * Gives ViewModelProvider the constructor arguments it cannot supply itself. The unchecked
     * cast assumes the requested class is CreateOrderViewModel.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val organizationName: String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CreateOrderViewModel(application, userId, organizationId, organizationName) as T
        }
    }
}
