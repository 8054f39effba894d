/*
 * Drives the seller's order detail screen. load fetches one order and the products of its
 * storefront on the IO dispatcher. bindOrder then copies the order into mutable draft fields
 * (items, status, ready-at time, seller comment), and rebuild turns them into a single Content
 * value on uiState. Every user action changes the draft or the sheet and history flags and calls
 * rebuild again, so the screen is always recomputed from originalOrder plus the draft. Server
 * operations go through runOrderOp, which marks the state as saving, runs the request on IO and,
 * back on Main, rebinds the returned order so the draft is replaced by server data. Short feedback
 * texts go out through messages, while a failure before any content exists replaces uiState with
 * Error.
 */
package com.selnenix.vl.food_seller.orderdetail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerOrderDetailDto
import com.selnenix.vl.FoodSellerOrderEventDto
import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.R
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The ids come from the Factory; load refuses to make any request unless userId, organizationId
 * and orderId are all positive.
 */
class FoodSellerOrderDetailViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    private val organizationName: String,
    private val orderId: Int,
) : AndroidViewModel(application) {
    /**
     * Starts as Loading and holds Content after the first successful bind; load and emitErrorState
     * check for Content so they don't replace a screen that is already shown.
     */
    private val _uiState = MutableStateFlow<FoodSellerOrderDetailUiState>(FoodSellerOrderDetailUiState.Loading)
    val uiState: StateFlow<FoodSellerOrderDetailUiState> = _uiState

    /**
     * Buffered channel for one-off texts. Producers use trySend, so a send that finds the buffer
     * full fails instead of suspending, and receiveAsFlow hands each text to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Status keys offered in the status sheet, in this order; onStatusSelected accepts only keys
     * from this list.
     */
    private val statuses = listOf("new", "accepted", "preparing", "ready", "completed")

    /**
     * Last order received from the server, null until load or an operation succeeds; every mutator
     * returns early while it is null, and hasUnsavedChanges compares the draft against it.
     */
    private var originalOrder: FoodSellerOrderDetailDto? = null
    /**
     * Editable copy of the order lines; bindOrder drops lines without a positive productId, so the
     * draft can hold fewer lines than the order.
     */
    private var draftItems = mutableListOf<DraftItemUi>()
    /**
     * Draft status; it drives computeQuickActions and is what saveOrder sends when no explicit
     * target status is passed.
     */
    private var selectedStatusKey: String = "new"
    private var sellerComment: String = ""
    /**
     * Draft ready-at time as a server ISO string, or null when it has been cleared.
     */
    private var selectedReadyAtIso: String? = null
    private var availableProducts: List<FoodSellerProductDto> = emptyList()
    /**
     * Bottom sheet currently open, passed to the UI through Content; bindOrder and most confirming
     * actions reset it to null.
     */
    private var activeSheet: OrderDetailSheet? = null
    /**
     * True while runOrderOp has a request in flight; it reaches the UI through Content.
     */
    private var isSaving: Boolean = false
    private var isHistoryExpanded: Boolean = false
    /**
     * Time zone id used for all formatting and parsing until an order supplies
     * serviceCityTimezone; bindOrder keeps the previous value when that field is null.
     */
    private var timezone: String = "Europe/Moscow"
    /**
     * Event rows are built once per bind and reused by every rebuild, so toggling history or
     * editing the draft doesn't rebuild the history text.
     */
    private var cachedEvents: List<EventUi> = emptyList()

    /**
     * Can be called again to refresh; the result arrives through uiState, or through messages when
     * a refresh fails while content is shown.
     */
    fun load() {
        // Non-positive ids are rejected before any request and shown as a full-screen Error.
        if (userId <= 0 || organizationId <= 0 || orderId <= 0) {
            _uiState.value = FoodSellerOrderDetailUiState.Error(string(R.string.food_seller_order_bad_context))
            return
        }

        // Only states other than Content are replaced by Loading, so a refresh keeps the current
        // screen visible.
        if (_uiState.value !is FoodSellerOrderDetailUiState.Content) {
            _uiState.value = FoodSellerOrderDetailUiState.Loading
        }

        // Both requests run inside one runCatching, so a failed product fetch fails the whole load
        // just as a failed order fetch does.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val order = FoodSellerApi.fetchOrderById(
                    orderId,
                    organizationId,
                    userId,
                )
                // Only products of the order's own storefront are kept; they supply item images,
                // product names for history, and the catalog for adding items.
                val products = FoodSellerApi.fetchProducts(
                    organizationId,
                    userId,
                ).filter { it.storefrontId == order.storefrontId }
                order to products
            }.onSuccess { (order, products) ->
                withContext(Dispatchers.Main) {
                    // availableProducts must be set before bindOrder, because bindOrder reads it
                    // for image URLs and for the product names in event details.
                    availableProducts = products
                    bindOrder(order)
                }
            }.onFailure { err ->
                withContext(Dispatchers.Main) {
                    emitErrorState(err.message)
                }
            }
        }
    }

    /**
     * Replaces every draft field with values from order, so unsaved edits are discarded;
     * resetDraft and runOrderOp depend on this. It also closes any sheet, collapses history and
     * clears isSaving.
     */
    private fun bindOrder(order: FoodSellerOrderDetailDto) {
        originalOrder = order
        timezone = order.serviceCityTimezone ?: timezone
        isHistoryExpanded = false
        activeSheet = null
        isSaving = false
        // Example: items with productId 5, null and 0 give one draft line, for product 5; its
        // image comes from the first available product with id 5, or stays null.
        draftItems = order.items.mapNotNull { item ->
            val productId = item.productId ?: return@mapNotNull null
            if (productId <= 0) return@mapNotNull null
            DraftItemUi(
                productId = productId,
                productName = item.productName,
                unitPrice = item.unitPrice,
                quantity = item.quantity,
                imageUrl = availableProducts.firstOrNull { it.id == productId }?.imageUrl,
            )
        }.toMutableList()
        selectedReadyAtIso = order.readyAt
        // A blank status falls back to new; any other value is kept as is, and a value outside
        // statuses gives no status actions in computeQuickActions.
        selectedStatusKey = order.status.trim().lowercase().ifBlank { "new" }
        sellerComment = cleanSellerComment(order.sellerComment)
        // Reversed relative to the server list, and built after draftItems because
        // buildEventDetails looks up product names in the draft first.
        cachedEvents = order.events.asReversed().map(::buildEventUi)
        rebuild()
    }

    /**
     * Recomputes the whole Content from originalOrder and the draft and publishes it; does nothing
     * before the first bind. Every change to the draft or flags must be followed by a call here.
     */
    private fun rebuild() {
        val order = originalOrder ?: return
        val totalQty = draftItems.sumOf { it.quantity }
        val totalPrice = draftItems.sumOf { it.quantity * it.unitPrice }
        val hasChanges = hasUnsavedChanges()
        val quickActions = computeQuickActions()
        // Arguments are positional and must keep the Content constructor's order. The hint
        // switches to the unsaved text when the draft differs from the order, the three quick
        // actions fill their slots in list order, delivery info exists only for delivery orders,
        // and the locked hint is set only when items can't be edited.
        val content = FoodSellerOrderDetailUiState.Content(
            order.id,
            order.publicCode,
            organizationName.ifBlank { string(R.string.food_seller_org_fallback, organizationId) },
            order.status.trim().lowercase(),
            statusLabel(order.status),
            formatElapsedSince(order.createdAt),
            sanitizeText(order.customerName)
                ?: string(R.string.food_seller_order_customer_name_fallback, order.customerUserId),
            sanitizeText(order.customerPhone),
            order.courierRequestId,
            true,
            totalQty,
            totalPrice,
            string(
                if (hasChanges) R.string.food_seller_order_unsaved_hint else R.string.food_seller_order_quick_actions_hint,
            ),
            quickActions.getOrNull(0),
            quickActions.getOrNull(1),
            quickActions.getOrNull(2),
            buildInfoRows(order, order.fulfillmentMethod?.trim()?.equals("delivery", ignoreCase = true) == true),
            buildPaymentInfo(order),
            if (order.fulfillmentMethod?.trim()?.equals("delivery", ignoreCase = true) == true) {
                buildDeliveryInfo(order)
            } else {
                null
            },
            order.paymentMethod,
            order.money,
            order.finance,
            sanitizeText(order.customerComment),
            draftItems.toList(),
            canEditItems(order.status),
            if (canEditItems(order.status)) null else string(R.string.food_seller_order_items_locked_hint),
            cachedEvents.firstOrNull(),
            cachedEvents,
            isHistoryExpanded,
            statuses.map { status ->
                StatusOption(key = status, label = statusLabel(status))
            },
            selectedStatusKey,
            formatReadyAt(selectedReadyAtIso).ifBlank { null },
            FoodDateTime.parseToInstant(selectedReadyAtIso, timezone)?.toEpochMilli(),
            sellerComment,
            availableProducts,
            hasChanges,
            isSaving,
            activeSheet,
        )
        _uiState.value = content
    }

    /**
     * Rows come in a fixed order: method, due time, then for delivery the payer and zone, then
     * payment and creation time. The method, due and payer rows are skipped when their label is
     * null, while the zone row always appears for delivery.
     */
    private fun buildInfoRows(order: FoodSellerOrderDetailDto, isDelivery: Boolean): List<InfoRow> {
        val rows = mutableListOf<InfoRow>()

        buildFulfillmentLabel(order)?.let { label ->
            rows += InfoRow(icon = OrderInfoIcon.Method, text = label)
        }
        buildCustomerDueLabel(order)?.let { label ->
            rows += InfoRow(icon = OrderInfoIcon.Schedule, text = label)
        }

        if (isDelivery) {
            buildDeliveryPayerLabel(
                payerSource = order.payerSource,
                payerOrganizationId = order.payerOrganizationId,
                payerOrganizationName = order.payerOrganizationName,
            )?.let { label ->
                rows += InfoRow(
                    icon = OrderInfoIcon.Payer,
                    text = string(R.string.food_seller_order_delivery_payer, label),
                )
            }
            // The zone title wins, then a label built from the zone id, then a dash.
            val zoneLabel = order.deliveryZoneTitle
                ?: order.deliveryZoneId?.let { id ->
                    string(R.string.food_seller_order_delivery_zone_fallback, id)
                }
                ?: "-"
            rows += InfoRow(
                icon = OrderInfoIcon.Zone,
                text = string(R.string.food_seller_order_delivery_zone, zoneLabel),
            )
        }

        rows += InfoRow(
            icon = OrderInfoIcon.Payment,
            text = string(
                R.string.food_seller_order_payment_status,
                paymentStatusLabel(order.paymentMethod, order.paymentStatus),
            ),
        )
        rows += InfoRow(
            icon = OrderInfoIcon.Created,
            text = string(
                R.string.food_seller_order_created_at,
                formatServerDate(order.createdAt),
            ),
        )
        return rows
    }

    /**
     * The courier request shows as '#' followed by the id, or '-' when absent; label and severity
     * come from the same delivery status.
     */
    private fun buildDeliveryInfo(order: FoodSellerOrderDetailDto): DeliveryInfoUi {
        return DeliveryInfoUi(
            statusLabel = deliveryStatusLabel(order.deliveryStatus),
            severity = deliverySeverity(order.deliveryStatus),
            courierRequestLabel = order.courierRequestId?.let { "#$it" } ?: "-",
        )
    }

    /**
     * Only paid counts as success. Canceled and refunded are neutral and show the full method and
     * status text. Every other value, including null, shows as unpaid with danger severity.
     */
    private fun buildPaymentInfo(order: FoodSellerOrderDetailDto): PaymentInfoUi {
        val normalized = order.paymentStatus?.trim()?.lowercase()
        val isPaid = normalized == "paid"
        val isInvalid = normalized == "canceled" || normalized == "refunded"
        val severity = when {
            isPaid -> DeliverySeverity.Success
            isInvalid -> DeliverySeverity.Neutral
            else -> DeliverySeverity.Danger
        }
        val label = when {
            isPaid -> string(R.string.food_payment_badge_paid)
            isInvalid -> paymentStatusLabel(order.paymentMethod, order.paymentStatus)
            else -> string(R.string.food_payment_badge_unpaid)
        }
        return PaymentInfoUi(
            statusLabel = label,
            severity = severity,
        )
    }

    /**
     * Sheets that edit the order are refused with a message when the saved order's status doesn't
     * allow edits; the cancel-reason and courier-type sheets open regardless of status.
     */
    fun openSheet(sheet: OrderDetailSheet) {
        if (sheet == OrderDetailSheet.ItemsEditor || sheet == OrderDetailSheet.Status || sheet == OrderDetailSheet.ReadyAt) {
            if (!canEditItems(originalOrder?.status)) {
                _messages.trySend(string(R.string.food_seller_order_edit_locked_hint))
                return
            }
        }
        activeSheet = sheet
        rebuild()
    }

    fun closeSheet() {
        activeSheet = null
        rebuild()
    }

    fun toggleHistory() {
        isHistoryExpanded = !isHistoryExpanded
        rebuild()
    }

    /**
     * Guarded by the saved order's status, not the draft status, so picking a later status in the
     * draft doesn't lock further edits.
     */
    fun onStatusSelected(key: String) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) return
        // An unknown key keeps the previous selection, although the sheet still closes.
        selectedStatusKey = statuses.firstOrNull { it == key } ?: selectedStatusKey
        activeSheet = null
        rebuild()
    }

    /**
     * Stores the text untrimmed; trimming happens in hasUnsavedChanges and saveOrder.
     */
    fun onSellerCommentChange(text: String) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) return
        sellerComment = text
        rebuild()
    }

    /**
     * month1Based is converted to Calendar's zero-based month inside buildServerIso.
     */
    fun onReadyAtPicked(year: Int, month1Based: Int, day: Int, hour: Int, minute: Int) {
        if (!canEditItems(originalOrder?.status)) return
        selectedReadyAtIso = buildServerIso(year, month1Based, day, hour, minute)
        activeSheet = null
        rebuild()
    }

    fun onReadyAtCleared() {
        if (!canEditItems(originalOrder?.status)) return
        selectedReadyAtIso = null
        activeSheet = null
        rebuild()
    }

    /**
     * Unknown product ids are ignored; a quantity of zero or less removes the line instead of
     * storing it.
     */
    fun onItemQtyChange(productId: Int, newQty: Int) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) return
        val index = draftItems.indexOfFirst { it.productId == productId }
        if (index < 0) return
        if (newQty <= 0) {
            draftItems.removeAt(index)
        } else {
            draftItems[index] = draftItems[index].copy(quantity = newQty)
        }
        rebuild()
    }

    fun onItemRemoved(productId: Int) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) return
        draftItems.removeAll { it.productId == productId }
        rebuild()
    }

    /**
     * Adding a product already in the draft adds to its quantity, so 2 in the draft plus 3 gives
     * 5. Otherwise a new line is appended, with a fallback name when the product name is blank.
     */
    fun onItemAdded(product: FoodSellerProductDto, quantity: Int) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) return
        if (quantity <= 0) {
            _messages.trySend(string(R.string.food_seller_order_invalid_qty))
            return
        }
        val existingIndex = draftItems.indexOfFirst { it.productId == product.id }
        if (existingIndex >= 0) {
            val existing = draftItems[existingIndex]
            draftItems[existingIndex] = existing.copy(quantity = existing.quantity + quantity)
        } else {
            draftItems += DraftItemUi(
                productId = product.id,
                productName = product.name.ifBlank { string(R.string.food_seller_order_product_fallback, product.id) },
                unitPrice = product.price,
                quantity = quantity,
                imageUrl = product.imageUrl,
            )
        }
        rebuild()
    }

    /**
     * Rebinds the saved order, which drops all draft edits, closes sheets and collapses history;
     * it has no effect before the first load.
     */
    fun resetDraft() {
        originalOrder?.let(::bindOrder)
    }

    /**
     * The three buttons read their actions from the current Content, so slot indexes follow the
     * list built by computeQuickActions; outside Content nothing happens.
     */
    fun onPrimaryAction() {
        val content = _uiState.value as? FoodSellerOrderDetailUiState.Content
        executeAction(content?.primaryAction)
    }

    fun onSecondaryAction() {
        val content = _uiState.value as? FoodSellerOrderDetailUiState.Content
        executeAction(content?.secondaryAction)
    }

    fun onTertiaryAction() {
        val content = _uiState.value as? FoodSellerOrderDetailUiState.Content
        executeAction(content?.tertiaryAction)
    }

    /**
     * SetStatus sends a request at once. Cancel, ready-at and start-delivery only open sheets
     * whose confirmations call back into this class, and payment confirmation is sent without a
     * sheet.
     */
    private fun executeAction(action: QuickAction?) {
        when (action?.kind) {
            QuickActionKind.SetStatus -> action?.targetStatus?.let(::submitQuickStatusUpdate)
            QuickActionKind.CancelOrder -> openSheet(OrderDetailSheet.CancelReason)
            QuickActionKind.OpenReadyPicker -> openSheet(OrderDetailSheet.ReadyAt)
            QuickActionKind.StartDelivery -> openSheet(OrderDetailSheet.CourierType)
            QuickActionKind.ConfirmPayment -> confirmPayment()
            else -> Unit
        }
    }

    /**
     * The sheet is closed before the order check. The chosen courier type and time go to the
     * server, and the returned order replaces the draft.
     */
    fun onStartDeliveryConfirmed(
        courierType: String,
        year: Int,
        month1Based: Int,
        day: Int,
        hour: Int,
        minute: Int,
    ) {
        val iso = buildServerIso(year, month1Based, day, hour, minute)
        activeSheet = null
        val order = originalOrder ?: return
        runOrderOp(successMessage = R.string.food_seller_order_delivery_started) {
            FoodSellerApi.startOrderDelivery(
                order.id,
                organizationId,
                userId,
                courierType,
                iso,
            )
        }
    }

    /**
     * Sends the whole draft in one request. When the saved order is locked, the edits are
     * discarded through resetDraft; an empty item list is refused with a message and nothing is
     * sent.
     */
    fun saveOrder(targetStatus: String? = null) {
        val order = originalOrder ?: return
        if (!canEditItems(order.status)) {
            _messages.trySend(string(R.string.food_seller_order_edit_locked_hint))
            resetDraft()
            return
        }
        if (draftItems.isEmpty()) {
            _messages.trySend(string(R.string.food_seller_order_empty_items))
            return
        }

        // An explicit targetStatus overrides the draft status. The comment is trimmed, and items
        // go out as (productId, quantity) pairs in draft order.
        val statusToSend = targetStatus ?: selectedStatusKey
        val itemsToSend = draftItems.map { it.productId to it.quantity }
        val commentToSend = sellerComment.trim()

        runOrderOp(
            successMessage = R.string.food_seller_order_saved,
        ) {
            FoodSellerApi.updateOrder(
                order.id,
                organizationId,
                userId,
                statusToSend,
                commentToSend,
                selectedReadyAtIso,
                itemsToSend,
            )
        }
    }

    /**
     * accepted, preparing and ready use dedicated calls that return the order. Any other status
     * goes through the generic status update, whose result is discarded; the order is fetched
     * again so the block still returns a fresh order.
     */
    private fun submitQuickStatusUpdate(targetStatus: String) {
        val order = originalOrder ?: return
        runOrderOp(
            successMessage = R.string.food_seller_order_status_updated,
        ) {
            when (targetStatus.trim().lowercase()) {
                "accepted" -> FoodSellerApi.acceptOrder(order.id, organizationId, userId)
                "preparing" -> FoodSellerApi.startPreparingOrder(order.id, organizationId, userId)
                "ready" -> FoodSellerApi.markOrderReady(order.id, organizationId, userId)
                else -> FoodSellerApi.updateOrderStatus(
                    order.id,
                    organizationId,
                    userId,
                    targetStatus,
                ).let {
                    FoodSellerApi.fetchOrderById(order.id, organizationId, userId)
                }
            }
        }
    }

    /**
     * Closes the reason sheet before the request starts, so the busy state shows on the main
     * screen.
     */
    fun onCancelConfirmed(reason: String) {
        activeSheet = null
        cancelOrder(reason)
    }

    /**
     * The saved status is sent along with the reason, trimmed and lowercased.
     */
    private fun cancelOrder(reason: String) {
        val order = originalOrder ?: return
        runOrderOp(
            successMessage = R.string.food_seller_order_status_updated,
        ) {
            FoodSellerApi.cancelOrder(
                order.id,
                organizationId,
                userId,
                reason,
                order.status.trim().lowercase(),
            )
        }
    }

    private fun confirmPayment() {
        val order = originalOrder ?: return
        runOrderOp(
            successMessage = R.string.food_seller_order_payment_confirmed,
        ) {
            FoodSellerApi.confirmOrderPayment(
                order.id,
                organizationId,
                userId,
            )
        }
    }

    /**
     * Shared path for every server change. isSaving is set and published before the request so the
     * UI can show progress, and block runs on IO and must return the updated order. On success
     * bindOrder replaces the draft with that order; on failure the draft is kept and
     * emitErrorState reports the error.
     */
    private fun runOrderOp(
        successMessage: Int,
        block: () -> FoodSellerOrderDetailDto,
    ) {
        isSaving = true
        rebuild()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                block()
            }.onSuccess { updatedOrder ->
                withContext(Dispatchers.Main) {
                    bindOrder(updatedOrder)
                    isSaving = false
                    rebuild()
                    // The success text is sent only after the new state has been published.
                    _messages.trySend(string(successMessage))
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    isSaving = false
                    emitErrorState(error.message)
                }
            }
        }
    }

    /**
     * Once content is shown, an error keeps the screen, clears isSaving and sends only a message,
     * using the error's own text or the network fallback. Before that, the error replaces uiState
     * entirely.
     */
    private fun emitErrorState(message: String?) {
        val fallbackMessage = string(R.string.food_seller_network_error)
        if (_uiState.value is FoodSellerOrderDetailUiState.Content) {
            isSaving = false
            rebuild()
            _messages.trySend(message ?: fallbackMessage)
            return
        }
        _uiState.value = FoodSellerOrderDetailUiState.Error(message ?: fallbackMessage)
    }

    /**
     * Builds at most three actions: status actions for the draft status first, then payment
     * confirmation, then start or retry delivery, then the ready-at picker. Example: draft status
     * new with payment and delivery both available gives accept, cancel and payment, and start
     * delivery is cut by take(3).
     */
    private fun computeQuickActions(): List<QuickAction> {
        // Statuses after ready, and any unlisted status, get no status actions. Each cancel entry
        // has kind CancelOrder, so it opens the reason sheet rather than sending its target
        // status.
        val primary = when (selectedStatusKey) {
            "new" -> listOf(
                QuickAction(
                    string(R.string.food_seller_order_action_accept),
                    QuickActionKind.SetStatus,
                    "accepted",
                ),
                QuickAction(
                    string(R.string.food_seller_order_action_cancel),
                    QuickActionKind.CancelOrder,
                    "canceled_by_seller",
                ),
            )
            "accepted" -> listOf(
                QuickAction(
                    string(R.string.food_seller_order_action_prepare),
                    QuickActionKind.SetStatus,
                    "preparing",
                ),
                QuickAction(
                    string(R.string.food_seller_order_action_cancel),
                    QuickActionKind.CancelOrder,
                    "canceled_by_seller",
                ),
            )
            "preparing" -> listOf(
                QuickAction(
                    string(R.string.food_seller_order_action_ready),
                    QuickActionKind.SetStatus,
                    "ready",
                ),
                QuickAction(
                    string(R.string.food_seller_order_action_cancel),
                    QuickActionKind.CancelOrder,
                    "canceled_by_seller",
                ),
            )
            "ready" -> listOf(
                QuickAction(
                    string(R.string.food_seller_order_action_cancel),
                    QuickActionKind.CancelOrder,
                    "canceled_by_seller",
                ),
            )
            else -> emptyList()
        }

        val paymentAction = if (canConfirmPayment()) {
            QuickAction(
                confirmPaymentActionLabel(),
                QuickActionKind.ConfirmPayment,
            )
        } else {
            null
        }

        // Start and retry share one action, and both open the courier-type sheet.
        val startDeliveryAction = if (canStartDelivery() || canRetryDeliveryDispatch()) {
            QuickAction(
                string(R.string.food_seller_order_action_start_delivery),
                QuickActionKind.StartDelivery,
            )
        } else {
            null
        }

        // The ready-at action exists for accepted, preparing and ready while the saved order is
        // still editable. Its label depends on whether a time is already chosen.
        val hasReadyAt = !selectedReadyAtIso.isNullOrBlank()
        val canEditReadyAt = (selectedStatusKey == "accepted" || selectedStatusKey == "preparing" || selectedStatusKey == "ready") &&
            canEditItems(originalOrder?.status)
        val readyAtAction = if (canEditReadyAt) {
            QuickAction(
                string(
                    if (hasReadyAt) R.string.food_seller_order_action_edit_ready_at
                    else R.string.food_seller_order_action_set_ready_at,
                ),
                QuickActionKind.OpenReadyPicker,
            )
        } else {
            null
        }
        // Example: draft and saved status accepted with no payment or delivery action gives
        // prepare, cancel and then the ready-at action.
        return (primary + listOfNotNull(paymentAction, startDeliveryAction) + listOfNotNull(readyAtAction)).take(3)
    }

    /**
     * True only for the four listed methods, while payment isn't marked paid and the saved order
     * isn't canceled; methods such as online or wallet never get the button. A null payment status
     * counts as not paid.
     */
    private fun canConfirmPayment(): Boolean {
        val order = originalOrder ?: return false
        val method = order.paymentMethod?.trim()?.lowercase() ?: return false
        val status = order.paymentStatus?.trim()?.lowercase()
        if (method !in setOf("online_transfer", "pay_on_pickup", "cash_courier", "card_courier")) return false
        if (status == "paid") return false
        val orderStatus = order.status.trim().lowercase()
        if (orderStatus in setOf("canceled_by_customer", "canceled_by_seller", "canceled_by_admin")) return false
        return true
    }

    /**
     * Each listed method has its own label; any other value gets the generic one.
     */
    private fun confirmPaymentActionLabel(): String {
        val method = originalOrder?.paymentMethod?.trim()?.lowercase()
        val resId = when (method) {
            "online_transfer" -> R.string.food_seller_order_action_confirm_transfer_payment
            "cash_courier" -> R.string.food_seller_order_action_confirm_cash_payment
            "card_courier" -> R.string.food_seller_order_action_confirm_card_payment
            "pay_on_pickup" -> R.string.food_seller_order_action_confirm_pickup_payment
            else -> R.string.food_seller_order_action_confirm_payment
        }
        return string(resId)
    }

    /**
     * Requires a delivery order in accepted, preparing or ready whose delivery is still awaiting
     * seller confirmation or queued for dispatch.
     */
    private fun canStartDelivery(): Boolean {
        val order = originalOrder ?: return false
        val fulfillment = order.fulfillmentMethod?.trim()?.lowercase() ?: return false
        if (fulfillment != "delivery") return false
        val status = order.status.trim().lowercase()
        if (status !in setOf("accepted", "preparing", "ready")) return false
        val deliveryStatus = order.deliveryStatus?.trim()?.lowercase()
        return deliveryStatus == "awaiting_seller_confirmation" || deliveryStatus == "dispatch_queued"
    }

    /**
     * Same gates as canStartDelivery but for the two failed dispatch states, so a failed dispatch
     * can be started again.
     */
    private fun canRetryDeliveryDispatch(): Boolean {
        val order = originalOrder ?: return false
        val fulfillment = order.fulfillmentMethod?.trim()?.lowercase() ?: return false
        if (fulfillment != "delivery") return false
        val status = order.status.trim().lowercase()
        if (status !in setOf("accepted", "preparing", "ready")) return false
        val deliveryStatus = order.deliveryStatus?.trim()?.lowercase()
        return deliveryStatus == "dispatch_failed" || deliveryStatus == "dispatch_failed_timeout"
    }

    /**
     * Only new and accepted are editable, and null never is. This one rule gates the editing
     * sheets, every draft edit, saving and the ready-at action.
     */
    private fun canEditItems(statusRaw: String?): Boolean {
        val status = statusRaw?.trim()?.lowercase() ?: return false
        return status == "new" || status == "accepted"
    }

    /**
     * Compares status, ready-at, trimmed comment and item lines against the saved order. Items are
     * ordered (productId, quantity) lists filtered as in bindOrder. Changing a quantity and
     * restoring it counts as no change, but removing and re-adding a line that wasn't last moves
     * it to the end and counts as a change.
     */
    private fun hasUnsavedChanges(): Boolean {
        val order = originalOrder ?: return false
        if (selectedStatusKey != order.status.trim().lowercase()) return true
        // Null and blank ready-at values are treated alike.
        if ((selectedReadyAtIso ?: "").trim() != (order.readyAt ?: "").trim()) return true
        if (sellerComment.trim() != cleanSellerComment(order.sellerComment)) return true
        val original = order.items
            .mapNotNull { item -> item.productId?.takeIf { it > 0 }?.to(item.quantity) }
        val current = draftItems.map { it.productId to it.quantity }
        return current != original
    }

    /**
     * Covers more statuses than the selectable list, such as handoff, delivery and cancel states
     * that only come from the server; any other value gets the unknown label.
     */
    private fun statusLabel(raw: String): String {
        return when (raw.trim().lowercase()) {
            "new" -> string(R.string.food_seller_order_status_new)
            "accepted" -> string(R.string.food_seller_order_status_accepted)
            "preparing" -> string(R.string.food_seller_order_status_preparing)
            "ready" -> string(R.string.food_seller_order_status_ready)
            "completed" -> string(R.string.food_seller_order_status_completed)
            "handoff" -> string(R.string.food_seller_order_status_handoff)
            "delivering" -> string(R.string.food_seller_order_status_delivering)
            "delivery_failed" -> string(R.string.food_seller_order_status_delivery_failed)
            "canceled_by_customer" -> string(R.string.food_seller_order_status_canceled_by_customer)
            "canceled_by_seller" -> string(R.string.food_seller_order_status_canceled_by_seller)
            "canceled_by_admin" -> string(R.string.food_seller_order_status_canceled_by_admin)
            else -> string(R.string.food_seller_order_status_unknown)
        }
    }

    /**
     * Returns the method label and the status label joined by a comma. Unknown methods show their
     * raw trimmed text or '-', and any status other than paid, canceled or refunded, including
     * null, reads as pending.
     */
    private fun paymentStatusLabel(methodRaw: String?, statusRaw: String?): String {
        val methodLabel = when (methodRaw?.trim()?.lowercase()) {
            "pay_on_pickup" -> string(R.string.food_payment_pay_on_pickup)
            "online" -> string(R.string.food_payment_online)
            "wallet" -> string(R.string.food_payment_wallet)
            "card_courier" -> string(R.string.food_payment_card_courier)
            "cash_courier" -> string(R.string.food_payment_cash_courier)
            "online_transfer" -> string(R.string.food_payment_online_transfer)
            else -> methodRaw?.trim().orEmpty().ifBlank { "-" }
        }
        val statusLabel = when (statusRaw?.trim()?.lowercase()) {
            "paid" -> string(R.string.food_payment_status_paid)
            "canceled" -> string(R.string.food_payment_status_canceled)
            "refunded" -> string(R.string.food_payment_status_refunded)
            else -> string(R.string.food_payment_status_pending)
        }
        return "$methodLabel, $statusLabel"
    }

    /**
     * Null or blank gives a dash, and unlisted values get the unknown label.
     */
    private fun deliveryStatusLabel(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            null, "" -> "-"
            "awaiting_seller_confirmation" -> string(R.string.food_seller_order_delivery_status_awaiting_seller_confirmation)
            "dispatch_queued" -> string(R.string.food_seller_order_delivery_status_dispatch_queued)
            "dispatch_creating" -> string(R.string.food_seller_order_delivery_status_dispatch_creating)
            "dispatch_created" -> string(R.string.food_seller_order_delivery_status_dispatch_created)
            "pending_dispatch" -> string(R.string.food_seller_order_delivery_status_pending_dispatch)
            "picked_up" -> string(R.string.food_seller_order_delivery_status_picked_up)
            "on_the_way" -> string(R.string.food_seller_order_delivery_status_on_the_way)
            "delivered" -> string(R.string.food_seller_order_delivery_status_delivered)
            "dispatch_failed" -> string(R.string.food_seller_order_delivery_status_dispatch_failed)
            "dispatch_failed_timeout" -> string(R.string.food_seller_order_delivery_status_dispatch_failed_timeout)
            else -> string(R.string.food_seller_order_delivery_status_unknown)
        }
    }

    /**
     * Only the failed dispatch states are danger. Created and delivered are success, other known
     * states info, and unknown or null neutral.
     */
    private fun deliverySeverity(raw: String?): DeliverySeverity {
        return when (raw?.trim()?.lowercase()) {
            "awaiting_seller_confirmation" -> DeliverySeverity.Info
            "dispatch_queued" -> DeliverySeverity.Info
            "dispatch_creating" -> DeliverySeverity.Info
            "dispatch_created" -> DeliverySeverity.Success
            "pending_dispatch" -> DeliverySeverity.Info
            "picked_up", "on_the_way" -> DeliverySeverity.Info
            "delivered" -> DeliverySeverity.Success
            "dispatch_failed", "dispatch_failed_timeout" -> DeliverySeverity.Danger
            else -> DeliverySeverity.Neutral
        }
    }

    /**
     * For organization payers the trimmed name wins, then an id-based label; with neither, or with
     * an unknown source, the result is null and buildInfoRows skips the row.
     */
    private fun buildDeliveryPayerLabel(
        payerSource: String?,
        payerOrganizationId: Int?,
        payerOrganizationName: String?,
    ): String? {
        return when (payerSource?.trim()?.lowercase()) {
            "organization" -> payerOrganizationName?.trim()?.takeIf { it.isNotBlank() }
                ?: payerOrganizationId?.let { id ->
                    string(R.string.food_seller_order_delivery_payer_org_fallback, id)
                }
            "user" -> string(R.string.food_seller_order_delivery_payer_customer)
            else -> null
        }
    }

    /**
     * A due time is shown formatted when present. Without one, an order with no scheduled time
     * gets the as-soon-as-possible label, while a scheduled order without a due time gets no row.
     */
    private fun buildCustomerDueLabel(order: FoodSellerOrderDetailDto): String? {
        val due = sanitizeText(order.customerDueAt)
        if (due == null) {
            val isAsap = sanitizeText(order.scheduledFor) == null
            if (isAsap) return string(R.string.food_seller_order_due_at_asap)
            return null
        }
        return string(R.string.food_seller_order_due_at_format, formatServerDate(due))
    }

    /**
     * The address is appended only for delivery, found by comparing with the localized delivery
     * label, and only when it isn't blank or the literal null.
     */
    private fun buildFulfillmentLabel(order: FoodSellerOrderDetailDto): String? {
        val method = when (order.fulfillmentMethod?.trim()?.lowercase()) {
            "delivery" -> string(R.string.food_seller_order_method_delivery)
            "pickup" -> string(R.string.food_seller_order_method_pickup)
            else -> null
        } ?: return null
        val address = sanitizeText(order.deliveryAddressShort)
        return if (method == string(R.string.food_seller_order_method_delivery) && address != null) {
            "$method • $address"
        } else {
            method
        }
    }

    /**
     * A '-' result from the formatter becomes empty, which rebuild then turns into null.
     */
    private fun formatReadyAt(raw: String?): String {
        return FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm")
            .takeIf { it != "-" }
            .orEmpty()
    }

    private fun formatServerDate(raw: String?): String {
        return FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm")
    }

    /**
     * Example: 125 minutes ago gives 2 hours and 30 hours gives 1 day, while 7 days or more falls
     * back to the full date. A time that yields no instant, or one in the future, counts as just
     * now because the difference is clamped at zero.
     */
    private fun formatElapsedSince(raw: String?): String {
        val instant = FoodDateTime.parseToInstant(raw, timezone)
            ?: return string(R.string.food_seller_order_just_now)
        val totalMinutes = ((System.currentTimeMillis() - instant.toEpochMilli()).coerceAtLeast(0L)) / 60_000L
        if (totalMinutes <= 0) return string(R.string.food_seller_order_just_now)
        if (totalMinutes < 60) return "$totalMinutes мин назад"
        val totalHours = totalMinutes / 60
        if (totalHours < 24) return "$totalHours ч назад"
        val totalDays = totalHours / 24
        if (totalDays < 7) return "$totalDays дн назад"
        return formatServerDate(raw)
    }

    /**
     * Calendar.getInstance starts from the current moment in the device's default zone, and each
     * field is then overwritten with seconds and milliseconds zeroed; month1Based 3 becomes
     * Calendar.MONTH 2. Calendar is lenient by default, so out-of-range values roll over, for
     * example day 32 into the next month. The Date and the order's time zone go to
     * FoodDateTime.toServerIso.
     */
    private fun buildServerIso(
        year: Int,
        month1Based: Int,
        day: Int,
        hour: Int,
        minute: Int,
    ): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month1Based - 1)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return FoodDateTime.toServerIso(calendar.time, timezone)
    }

    /**
     * meta combines the formatted event time with the actor label from resolveActorName.
     */
    private fun buildEventUi(event: FoodSellerOrderEventDto): EventUi {
        return EventUi(
            title = buildEventTitle(event),
            details = buildEventDetails(event),
            meta = string(
                R.string.food_seller_order_event_meta,
                formatServerDate(event.createdAt),
                resolveActorName(event),
            ),
        )
    }

    /**
     * Picks one title by priority: creation (no previous status and target new), any item change,
     * ready-at and comment changed together, either of those alone, then a status change or a
     * generic update. Example: a note holding only a seller_comment segment, with equal statuses,
     * gets the fourth title.
     */
    private fun buildEventTitle(event: FoodSellerOrderEventDto): String {
        val from = event.fromStatus?.trim().orEmpty().lowercase()
        val to = event.toStatus.trim().lowercase()
        // A previous status stored as the literal text null counts as missing.
        if ((from.isBlank() || from == "null") && to == "new") {
            return "Заказ создан"
        }

        val segments = parseEventNoteSegments(event.note)
        val itemChanged = segments.any {
            it.type == ParsedEventType.ITEM_CHANGED || it.type == ParsedEventType.ITEM_ADDED || it.type == ParsedEventType.ITEM_REMOVED
        }
        if (itemChanged) {
            return "Изменен состав заказа"
        }
        val readyOrComment = segments.any {
            it.type == ParsedEventType.READY_AT_SET || it.type == ParsedEventType.READY_AT_CLEARED
        } && segments.any {
            it.type == ParsedEventType.SELLER_COMMENT_UPDATED
        }
        if (readyOrComment) {
            return "Обновлены детали заказа"
        }
        if (segments.any {
                it.type == ParsedEventType.READY_AT_SET ||
                    it.type == ParsedEventType.READY_AT_CLEARED ||
                    it.type == ParsedEventType.SELLER_COMMENT_UPDATED
            }
        ) {
            return "Обновлены данные заказа"
        }
        return if (from != to) "Статус изменен" else "Обновлен заказ"
    }

    /**
     * Builds one line per change, joined by newlines. The status line is skipped for the creation
     * event and when both statuses are equal ignoring case.
     */
    private fun buildEventDetails(event: FoodSellerOrderEventDto): String {
        val lines = mutableListOf<String>()
        val from = event.fromStatus?.trim().orEmpty()
        val to = event.toStatus.trim()
        val isCreatedFlow = from.isBlank() || from.equals("null", ignoreCase = true)
        val isInitialNewStatus = to.equals("new", ignoreCase = true)
        if (!isCreatedFlow || !isInitialNewStatus) {
            if (!from.equals(to, ignoreCase = true)) {
                // A missing previous status reaches this point only when the target isn't new, and
                // that case shows the fixed created text.
                val prev = if (from.isBlank() || from.equals("null", ignoreCase = true)) {
                    "Создан"
                } else {
                    statusLabel(from)
                }
                lines += "$prev -> ${statusLabel(to)}"
            }
        }

        // Example: 'item changed product_id=7 qty=2->3' adds one line with product 7's name and 2
        // -> 3; a missing quantity prints as 0.
        parseEventNoteSegments(event.note).forEach { segment ->
            when (segment.type) {
                ParsedEventType.SELLER_COMMENT_UPDATED -> {
                    lines += "Сообщение клиенту обновлено"
                }
                ParsedEventType.READY_AT_SET -> {
                    lines += "Готовность: ${formatServerDate(segment.value)}"
                }
                ParsedEventType.READY_AT_CLEARED -> {
                    lines += "Время готовности очищено"
                }
                ParsedEventType.ITEM_ADDED -> {
                    val name = resolveProductName(segment.productId)
                    val qty = segment.quantityTo ?: 0
                    lines += "Добавлен товар «$name», $qty шт."
                }
                ParsedEventType.ITEM_REMOVED -> {
                    val name = resolveProductName(segment.productId)
                    lines += "Удален товар «$name»"
                }
                ParsedEventType.ITEM_CHANGED -> {
                    val name = resolveProductName(segment.productId)
                    val from = segment.quantityFrom ?: 0
                    val to = segment.quantityTo ?: 0
                    lines += "«$name»: $from -> $to шт."
                }
                // Unrecognized segments are shown verbatim, except the literal null and status
                // segments, which carry no value.
                ParsedEventType.UNKNOWN -> {
                    val fallback = segment.value?.trim().orEmpty()
                    if (fallback.isNotBlank() && !fallback.equals("null", ignoreCase = true)) {
                        lines += fallback
                    }
                }
            }
        }

        return lines.joinToString("\n")
    }

    /**
     * The viewing user gets a fixed self label, and an event with no actor id counts as someone
     * else. For others, a name of two or more words shows only its second word, a single word
     * shows as is, and with no name a fixed system label is used.
     */
    private fun resolveActorName(event: FoodSellerOrderEventDto): String {
        val actorName = event.actorUserName?.trim().orEmpty()
        val isOtherActor = event.actorUserId == null || event.actorUserId != userId
        if (actorName.isNotBlank()) {
            if (isOtherActor) {
                // Splits on any run of whitespace, so extra spaces don't create empty parts.
                val parts = actorName.split(Regex("\\s+")).filter { it.isNotBlank() }
                return when {
                    parts.size >= 2 -> parts[1]
                    parts.isNotEmpty() -> parts.first()
                    else -> actorName
                }
            }
            return "Вы"
        }
        return if (isOtherActor) "Система" else "Вы"
    }

    /**
     * Looks in the draft first, then in the storefront products, then falls back to an id-based
     * label; a missing or non-positive id gets a fixed generic word.
     */
    private fun resolveProductName(productId: Int?): String {
        if (productId == null || productId <= 0) return "товар"
        draftItems.firstOrNull { it.productId == productId }?.let { return it.productName }
        availableProducts.firstOrNull { it.id == productId }?.let { product ->
            return product.name.ifBlank { string(R.string.food_seller_order_product_fallback, productId) }
        }
        return string(R.string.food_seller_order_product_fallback, productId)
    }

    /**
     * Notes are '|'-separated segments. Example: 'item removed product_id=4 | seller_comment
     * updated' gives ITEM_REMOVED for product 4 and then SELLER_COMMENT_UPDATED. Fixed phrases are
     * checked first, then the three item patterns, each of which must match the whole segment.
     */
    private fun parseEventNoteSegments(note: String?): List<ParsedEventSegment> {
        val raw = note?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        return raw.split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { segment ->
                when {
                    segment.equals("seller_comment updated", ignoreCase = true) -> {
                        ParsedEventSegment(type = ParsedEventType.SELLER_COMMENT_UPDATED)
                    }
                    segment.startsWith("ready_at set ", ignoreCase = true) -> {
                        ParsedEventSegment(
                            type = ParsedEventType.READY_AT_SET,
                            value = segment.removePrefix("ready_at set ").trim(),
                        )
                    }
                    segment.equals("ready_at cleared", ignoreCase = true) -> {
                        ParsedEventSegment(type = ParsedEventType.READY_AT_CLEARED)
                    }
                    else -> {
                        ITEM_ADDED_RE.matchEntire(segment)
                            ?.let { match ->
                                ParsedEventSegment(
                                    type = ParsedEventType.ITEM_ADDED,
                                    productId = match.groupValues[1].toIntOrNull(),
                                    quantityTo = match.groupValues[2].toIntOrNull(),
                                )
                            }
                            ?: ITEM_REMOVED_RE.matchEntire(segment)
                                ?.let { match ->
                                    ParsedEventSegment(
                                        type = ParsedEventType.ITEM_REMOVED,
                                        productId = match.groupValues[1].toIntOrNull(),
                                    )
                                }
                            ?: ITEM_CHANGED_RE.matchEntire(segment)
                                ?.let { match ->
                                    ParsedEventSegment(
                                        type = ParsedEventType.ITEM_CHANGED,
                                        productId = match.groupValues[1].toIntOrNull(),
                                        quantityFrom = match.groupValues[2].toIntOrNull(),
                                        quantityTo = match.groupValues[3].toIntOrNull(),
                                    )
                                }
                                ?: if (segment.startsWith("status ", ignoreCase = true)) {
                                    // Status segments become UNKNOWN with no value, so
                                    // buildEventDetails prints nothing for them.
                                    ParsedEventSegment(type = ParsedEventType.UNKNOWN)
                                } else {
                                    ParsedEventSegment(
                                        type = ParsedEventType.UNKNOWN,
                                        value = segment,
                                    )
                                }
                    }
                }
            }
    }

    /**
     * Blank text or the literal null in any case becomes null; anything else comes back trimmed.
     */
    private fun sanitizeText(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null
        return value
    }

    /**
     * Like sanitizeText but returns empty instead of null, and strips a leading null marker, so
     * 'null Hello' and 'NULL Hello' both become 'Hello'. bindOrder and hasUnsavedChanges both use
     * it, so the comparison sees the same cleaned text.
     */
    private fun cleanSellerComment(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return ""
        return if (value.startsWith("null", ignoreCase = true)) {
            value.removePrefix("null").removePrefix("NULL").trimStart()
        } else {
            value
        }
    }

    /**
     * Formats a string resource through the application context with the given arguments.
     */
    private fun string(resId: Int, vararg args: Any): String {
        return getApplication<Application>().getString(resId, *args)
    }

    /**
     * value holds a ready-at time or an unrecognized segment; productId and the quantities are
     * filled only for item segments.
     */
    private data class ParsedEventSegment(
        val type: ParsedEventType,
        val value: String? = null,
        val productId: Int? = null,
        val quantityFrom: Int? = null,
        val quantityTo: Int? = null,
    )

    private enum class ParsedEventType {
        SELLER_COMMENT_UPDATED,
        READY_AT_SET,
        READY_AT_CLEARED,
        ITEM_ADDED,
        ITEM_REMOVED,
        ITEM_CHANGED,
        UNKNOWN,
    }

    /**
     * Ignores modelClass and always builds this view model from the stored arguments; the
     * unchecked cast holds only when this class is the one requested.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val organizationName: String,
        private val orderId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FoodSellerOrderDetailViewModel(
                application = application,
                userId = userId,
                organizationId = organizationId,
                organizationName = organizationName,
                orderId = orderId,
            ) as T
        }
    }

    companion object {
        /**
         * Example: 'item added product_id=12 qty=2' gives groups 12 and 2. The changed pattern
         * also accepts 'qty=2 -> 3' with or without spaces around the arrow.
         */
        private val ITEM_ADDED_RE = Regex("item added product_id=(\\d+)\\s+qty=(\\d+)", RegexOption.IGNORE_CASE)
        private val ITEM_REMOVED_RE = Regex("item removed product_id=(\\d+)", RegexOption.IGNORE_CASE)
        private val ITEM_CHANGED_RE = Regex("item changed product_id=(\\d+)\\s+qty=(\\d+)\\s*->\\s*(\\d+)", RegexOption.IGNORE_CASE)
    }
}
