/*
 * Turns a seller's order list, fetched over the network, into one screen state of tabs, counters
 * and dated sections, and runs status changes on single orders. Network work runs on the IO
 * dispatcher. Results are written back to the mutable fields on the main dispatcher and then
 * passed through rebuild, which recomputes the whole Content state from loadedOrders, the selected
 * tab, the search query and the pending action. load and refresh start fetch, while selectTab and
 * onSearchChange only rebuild from orders already held. One-off texts go out through a buffered
 * channel instead of the state flow, so they are not replayed as part of the state.
 */
package com.selnenix.vl.food_seller.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerOrderDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * userId and organizationId must be positive for load and refresh to do any work. organizationName
 * may be blank, in which case rebuild shows a fallback built from organizationId.
 */
class FoodSellerOrdersViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    private val organizationName: String
) : AndroidViewModel(application) {

    /**
     * Built on first use, which is the first fetch. syncSignedAuth receives it before every orders
     * request made through fetch.
     */
    private val authRepository by lazy { AuthRepositoryImpl(application) }

    /**
     * Starts as Loading and is replaced with Content by rebuild. Error is set only by load with
     * non-positive ids, or by a fetch failure while the state is not yet Content.
     */
    private val _uiState = MutableStateFlow<FoodSellerOrdersUiState>(FoodSellerOrdersUiState.Loading)
    val uiState: StateFlow<FoodSellerOrdersUiState> = _uiState

    /**
     * Buffered channel for one-off texts. trySend never suspends, and a message is dropped if the
     * buffer is full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Full, unfiltered list from the last successful orders request. Every tab, counter and
     * section is derived from it in rebuild.
     */
    private var loadedOrders: List<FoodSellerOrderDto> = emptyList()
    /**
     * Replaced only by a non-blank storefront title, so a failed or empty storefront request keeps
     * the previous title.
     */
    private var storefrontTitle: String = ""
    private var selectedTab: OrderTab = OrderTab.ACTIVE
    private var query: String = ""
    /**
     * Set by refresh and cleared when any fetch finishes, whether it succeeds or fails.
     */
    private var isRefreshing: Boolean = false
    /**
     * Id of the order whose quick action is in flight. While it is non-null, applyQuickAction
     * ignores further calls, so only one action runs at a time.
     */
    private var pendingActionOrderId: Int? = null
    /**
     * Shared zone for parsing and formatting dates. After each successful orders request it is
     * replaced by the first non-blank serviceCityTimezone in the list, and it is kept when no
     * order has one.
     */
    private var timezone: String = "Europe/Moscow"

    fun load() {
        // Non-positive ids are reported as an error without sending any request.
        if (userId <= 0 || organizationId <= 0) {
            _uiState.value = FoodSellerOrdersUiState.Error(string(R.string.food_seller_bad_context))
            return
        }
        // Existing Content is left in place so a reload keeps the list visible. Only non-Content
        // states switch to Loading before the request.
        if (_uiState.value !is FoodSellerOrdersUiState.Content) {
            _uiState.value = FoodSellerOrdersUiState.Loading
        }
        fetch()
    }

    fun refresh() {
        if (userId <= 0 || organizationId <= 0) return
        // The rebuild runs first so the refresh flag reaches the UI at once. Since rebuild always
        // emits Content, a refresh from Loading or Error shows Content built from the orders
        // already held until fetch returns.
        isRefreshing = true
        rebuild()
        fetch()
    }

    fun selectTab(tab: OrderTab) {
        // Re-selecting the current tab does nothing, so no new state is emitted.
        if (tab == selectedTab) return
        selectedTab = tab
        rebuild()
    }

    /**
     * Every text change rebuilds. applySearch trims and lowercases the query, so a query of only
     * spaces behaves like no query.
     */
    fun onSearchChange(text: String) {
        query = text
        rebuild()
    }

    fun applyQuickAction(orderId: Int, targetStatus: String) {
        if (pendingActionOrderId != null) return
        pendingActionOrderId = orderId
        // Rebuilds now so the card shows the pending id before the request starts.
        rebuild()
        _messages.trySend(string(R.string.food_seller_order_updating))
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The status call and a full re-fetch share one runCatching, so a failure of
                // either lands in onFailure. If the status call succeeds but the re-fetch fails,
                // the user still gets the error and a second fetch is started.
                runStatusAction(orderId = orderId, targetStatus = targetStatus)
                FoodSellerApi.fetchOrders(organizationId, userId, "all")
            }
            withContext(Dispatchers.Main) {
                // Cleared before either branch runs, so the next action is accepted even after a
                // failure.
                pendingActionOrderId = null
                result.onSuccess { orders ->
                    loadedOrders = orders
                    // The timezone must be updated before rebuild, because every date parse in
                    // rebuild reads it.
                    timezone = orders.firstOrNull { !it.serviceCityTimezone.isNullOrBlank() }
                        ?.serviceCityTimezone ?: timezone
                    _messages.trySend(string(R.string.food_seller_order_status_updated))
                    rebuild()
                }.onFailure { error ->
                    rebuild()
                    _messages.trySend(error.message ?: string(R.string.food_seller_network_error))
                    // On failure the list is reloaded through fetch, which also resyncs auth
                    // before requesting orders.
                    fetch()
                }
            }
        }
    }

    // Known transitions have dedicated endpoints; any other status goes through the generic update.
    private fun runStatusAction(orderId: Int, targetStatus: String) {
        // Matching uses the trimmed, lowercased value, so " Ready " reaches markOrderReady. The
        // generic update, however, receives targetStatus exactly as passed.
        when (targetStatus.trim().lowercase()) {
            "accepted" -> FoodSellerApi.acceptOrder(orderId, organizationId, userId)
            "preparing" -> FoodSellerApi.startPreparingOrder(orderId, organizationId, userId)
            "ready" -> FoodSellerApi.markOrderReady(orderId, organizationId, userId)
            "canceled_by_seller" -> FoodSellerApi.cancelOrder(orderId, organizationId, userId)
            else -> FoodSellerApi.updateOrderStatus(orderId, organizationId, userId, targetStatus)
        }
    }

    private fun fetch() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // Auth sync and the orders request share one runCatching, so an auth failure is
                // reported like a failed orders request.
                FoodSellerApi.syncSignedAuth(authRepository)
                FoodSellerApi.fetchOrders(organizationId, userId, "all")
            }
            // The storefront request runs even when the orders request failed. Its own failure
            // only leaves the title unchanged.
            val storefrontTitleResult = runCatching {
                FoodSellerApi.getStorefront(organizationId, userId)?.title?.trim().orEmpty()
            }

            withContext(Dispatchers.Main) {
                val newStorefrontTitle = storefrontTitleResult.getOrNull().orEmpty()
                if (newStorefrontTitle.isNotBlank()) {
                    storefrontTitle = newStorefrontTitle
                }
                isRefreshing = false
                result.onSuccess { orders ->
                    loadedOrders = orders
                    timezone = orders.firstOrNull { !it.serviceCityTimezone.isNullOrBlank() }
                        ?.serviceCityTimezone ?: timezone
                    rebuild()
                }.onFailure { error ->
                    if (_uiState.value is FoodSellerOrdersUiState.Content) {
                        rebuild()
                        _messages.trySend(error.message ?: string(R.string.food_seller_network_error))
                    } else {
                        _uiState.value = FoodSellerOrdersUiState.Error(
                            error.message ?: string(R.string.food_seller_network_error)
                        )
                    }
                }
            }
        }
    }

    private fun rebuild() {
        // One instant is shared by every overdue check in this pass, so counters, tab badges and
        // sections agree. isDueToday and isDueTomorrow still read the clock themselves.
        val now = Date()
        // Active here means any status outside ARCHIVE_STATUSES across all tabs. delivery_failed
        // orders therefore sit in the courier tab but are not counted.
        val activeOrders = loadedOrders.filter { isActiveStatus(it.status) }
        val stats = OrderStatsUi(
            active = string(R.string.food_seller_orders_stat_active, activeOrders.size),
            overdue = string(R.string.food_seller_orders_stat_overdue, activeOrders.count { isOverdue(it, now) }),
            today = string(R.string.food_seller_orders_stat_today, activeOrders.count { isDueToday(it) })
        )

        // Each order lands in exactly one tab, because tabKey returns a single tab for each
        // status.
        val activeOrdersByTab = loadedOrders.filter { tabKey(it) == OrderTab.ACTIVE }
        val readyOrdersByTab = loadedOrders.filter { tabKey(it) == OrderTab.READY }
        val courierOrdersByTab = loadedOrders.filter { tabKey(it) == OrderTab.COURIER }
        val archiveOrdersByTab = loadedOrders.filter { tabKey(it) == OrderTab.ARCHIVE }

        // Only the first tab carries an overdue count; the others pass just a size. The first and
        // third labels are fixed strings, not resources.
        val tabs = listOf(
            OrderTabUi(OrderTab.ACTIVE, "Очередь", activeOrdersByTab.size, activeOrdersByTab.count { isOverdue(it, now) }),
            OrderTabUi(OrderTab.READY, string(R.string.food_seller_orders_tab_ready), readyOrdersByTab.size),
            OrderTabUi(OrderTab.COURIER, "\u041A\u0443\u0440\u044C\u0435\u0440", courierOrdersByTab.size),
            OrderTabUi(OrderTab.ARCHIVE, string(R.string.food_seller_orders_tab_archive), archiveOrdersByTab.size)
        )

        val tabScoped = when (selectedTab) {
            OrderTab.ACTIVE -> activeOrdersByTab
            OrderTab.READY -> readyOrdersByTab
            OrderTab.COURIER -> courierOrdersByTab
            OrderTab.ARCHIVE -> archiveOrdersByTab
        }

        val filtered = applySearch(tabScoped)
        // Empty sections are dropped, so an empty list here means nothing in this tab passed the
        // search. That drives the two empty texts below.
        val sections = buildSections(selectedTab, filtered, now).filter { it.orders.isNotEmpty() }

        // Both empty texts are null whenever any section has orders. With none, a non-blank query
        // selects the filtered variants.
        val emptyTitle = if (sections.isEmpty()) {
            if (query.isNotBlank()) {
                string(R.string.food_seller_orders_empty_filtered)
            } else {
                string(R.string.food_seller_orders_empty)
            }
        } else {
            null
        }
        val emptyHint = if (sections.isEmpty()) {
            if (query.isNotBlank()) {
                string(R.string.food_seller_orders_empty_filtered_hint)
            } else {
                string(R.string.food_seller_orders_empty_hint)
            }
        } else {
            null
        }

        _uiState.value = FoodSellerOrdersUiState.Content(
            orgName = if (organizationName.isBlank()) {
                string(R.string.food_seller_org_fallback, organizationId)
            } else {
                organizationName
            },
            storefrontTitle = storefrontTitle,
            tabs = tabs,
            selectedTab = selectedTab,
            query = query,
            stats = stats,
            sections = sections,
            emptyTitle = emptyTitle,
            emptyHint = emptyHint,
            isRefreshing = isRefreshing,
            pendingActionOrderId = pendingActionOrderId
        )
    }

    /**
     * Case-insensitive substring match on customer name, phone or public code. A null name or
     * phone never matches a non-blank query. Example: query " AB12 " becomes "ab12" and matches a
     * publicCode of "XAB123".
     */
    private fun applySearch(orders: List<FoodSellerOrderDto>): List<FoodSellerOrderDto> {
        val normalized = query.trim().lowercase()
        if (normalized.isBlank()) return orders
        return orders.filter {
            (it.customerName?.lowercase().orEmpty()).contains(normalized) ||
                (it.customerPhone?.lowercase().orEmpty()).contains(normalized) ||
                it.publicCode.lowercase().contains(normalized)
        }
    }

    private fun buildSections(
        tab: OrderTab,
        orders: List<FoodSellerOrderDto>,
        now: Date
    ): List<OrderSectionUi> {
        // The archive tab gets a single section, sorted by due time and falling back to creation
        // time, latest first.
        if (tab == OrderTab.ARCHIVE) {
            return listOf(
                OrderSectionUi(
                    title = string(R.string.food_seller_orders_section_archive),
                    orders = orders
                        .sortedByDescending { archiveKey(it) }
                        .map { toCardUi(it) }
                )
            )
        }

        // Overdue means an active status with a due time before the shared instant. These orders
        // are sorted with the earliest due first.
        val overdue = orders.filter { isOverdue(it, now) }
            .sortedBy(::dueTime)
        // Orders in one of four working statuses that are not overdue, whatever their due date.
        // The today, tomorrow, upcoming and no-schedule sections all exclude them.
        val activeIssues = orders.filter {
            !isOverdue(it, now) && it.status.trim().lowercase() in setOf(
                "new",
                "accepted",
                "preparing",
                "delivery_failed"
            )
        }.sortedBy(::dueTime)

        // Due today in the order's own zone, and neither overdue nor already in activeIssues.
        val todayOrders = orders.filter { order ->
            !isOverdue(order, now) &&
                order !in activeIssues &&
                isDueToday(order)
        }.sortedBy(::dueTime)
        // The !isDueToday check keeps an order out of both today and tomorrow.
        val tomorrowOrders = orders.filter { order ->
            !isOverdue(order, now) &&
                order !in activeIssues &&
                !isDueToday(order) &&
                isDueTomorrow(order)
        }.sortedBy(::dueTime)
        // isDueLater already requires an active status and a due time after the end of tomorrow,
        // so no separate overdue check is needed here.
        val upcoming = orders.filter { order ->
            order !in activeIssues &&
                isDueLater(order)
        }
            .sortedBy(::dueTime)
        // Orders with no parsable due time, ordered by creation time, with orders whose creation
        // time does not parse placed last.
        val asapQueue = orders.filter { order ->
            order !in activeIssues &&
                parseOrderDate(order.customerDueAt) == null
        }
            .sortedBy(::createdTime)

        return listOf(
            OrderSectionUi(
                title = string(R.string.food_seller_orders_section_overdue),
                orders = overdue.map { toCardUi(it) }
            ),
            OrderSectionUi(
                title = "Требуют действия",
                orders = activeIssues.map { toCardUi(it) }
            ),
            OrderSectionUi(
                title = string(R.string.food_seller_orders_section_today),
                orders = todayOrders.map { toCardUi(it) }
            ),
            OrderSectionUi(
                title = string(R.string.food_seller_orders_section_tomorrow),
                orders = tomorrowOrders.map { toCardUi(it) }
            ),
            OrderSectionUi(
                title = string(R.string.food_seller_orders_section_upcoming),
                orders = upcoming.map { toCardUi(it) }
            ),
            OrderSectionUi(
                title = string(R.string.food_seller_orders_section_no_schedule),
                orders = asapQueue.map { toCardUi(it) }
            )
        )
    }

    /**
     * Only a fulfillmentMethod of "delivery" (trimmed, any case) counts as delivery. Anything
     * else, null included, is pickup and leaves every delivery-only field null.
     * paymentStatusKey is "completed" for paid orders and "canceled_by_seller" otherwise.
     * Negative unread counts show as 0, and isActive holds for every non-archived status.
     */
    private fun toCardUi(order: FoodSellerOrderDto): OrderCardUi {
        val method = order.fulfillmentMethod?.trim().equals("delivery", ignoreCase = true)
        val due = buildDue(order)
        val compactDue = buildDueShort(order)
        val deliveryAddressShort = sanitizeText(order.deliveryAddressShort)
        val payerLabel = buildDeliveryPayerLabel(
            payerSource = order.payerSource,
            payerOrganizationId = order.payerOrganizationId,
            payerOrganizationName = order.payerOrganizationName
        )
        val quickAction = quickActionForOrder(order)
        return OrderCardUi(
            id = order.id,
            publicCode = order.publicCode,
            title = string(R.string.food_seller_order_title, order.publicCode),
            statusKey = order.status.trim().lowercase(),
            statusLabel = statusLabel(order.status),
            paymentLabel = paymentBadgeLabel(order.paymentStatus),
            paymentStatusKey = if (order.paymentStatus?.trim().equals("paid", true)) {
                "completed"
            } else {
                "canceled_by_seller"
            },
            customerName = sanitizeText(order.customerName)
                ?: string(R.string.food_seller_order_customer_name_fallback, order.customerUserId),
            avatarUrl = NewsApi.resolveMediaUrl(order.customerAvatarUrl)?.takeIf { it.isNotBlank() },
            initials = buildInitials(order.customerName, order.id),
            phone = sanitizeText(order.customerPhone),
            dueText = due.first,
            dueShort = compactDue,
            dueBadge = due.second,
            dueSeverity = due.third,
            methodLabel = if (method) {
                string(R.string.food_seller_order_method_delivery)
            } else {
                string(R.string.food_seller_order_method_pickup)
            },
            isDelivery = method,
            metaText = string(R.string.food_seller_order_meta, order.itemsCount, order.totalAmount),
            addressText = if (method && deliveryAddressShort != null) {
                string(R.string.food_seller_order_delivery_address, deliveryAddressShort)
            } else {
                null
            },
            deliveryStatusText = if (method) {
                string(R.string.food_seller_order_delivery_status, deliveryStatusLabel(order.deliveryStatus))
            } else {
                null
            },
            courierText = if (method) {
                // A courier request id is shown as "#id"; without one, as "-".
                string(R.string.food_seller_order_courier_request, order.courierRequestId?.let { "#$it" } ?: "-")
            } else {
                null
            },
            payerText = if (method && payerLabel != null) {
                string(R.string.food_seller_order_delivery_payer, payerLabel)
            } else {
                null
            },
            zoneText = if (method) {
                // The zone label uses the title first, then an id-based fallback, and finally "-".
                val zoneLabel = order.deliveryZoneTitle
                    ?: order.deliveryZoneId?.let {
                        string(R.string.food_seller_order_delivery_zone_fallback, it)
                    }
                    ?: "-"
                string(R.string.food_seller_order_delivery_zone, zoneLabel)
            } else {
                null
            },
            readyText = buildReadyAtLabel(order),
            createdText = string(R.string.food_seller_order_created_at, formatServerDate(order.createdAt)),
            chatUnread = order.chatUnreadCount.coerceAtLeast(0),
            quickAction = quickAction,
            isActive = isActiveStatus(order.status)
        )
    }

    /**
     * Returns the display text, an optional badge and a severity. Without a parsable due time
     * there is no badge, and the text depends on whether scheduledFor is non-blank. Badge priority
     * is overdue, then today, then tomorrow, so an active order due earlier today gets the overdue
     * badge.
     */
    private fun buildDue(order: FoodSellerOrderDto): Triple<String, String?, DueSeverity> {
        val date = parseOrderDate(order.customerDueAt)
            ?: return if (!order.scheduledFor.isNullOrBlank()) {
                Triple(string(R.string.food_seller_order_due_at_missing), null, DueSeverity.None)
            } else {
                Triple(string(R.string.food_seller_order_due_at_asap), null, DueSeverity.None)
            }

        val formatted = string(R.string.food_seller_order_due_at_format, formatDueAt(date))
        val badge = when {
            // isOverdue here uses its default current time, not the instant shared by rebuild.
            isOverdue(order) -> Triple(formatted, string(R.string.food_seller_order_overdue_badge), DueSeverity.Overdue)
            isDueToday(order) -> Triple(formatted, string(R.string.food_seller_order_today_badge), DueSeverity.Today)
            isDueTomorrow(order) -> Triple(formatted, string(R.string.food_seller_order_tomorrow_badge), DueSeverity.Tomorrow)
            else -> Triple(formatted, null, DueSeverity.None)
        }
        return badge
    }

    /**
     * Returns null when a schedule exists but the due time does not parse, so no short due text is
     * shown. Without a schedule, the short ASAP text is returned.
     */
    private fun buildDueShort(order: FoodSellerOrderDto): String? {
        val date = parseOrderDate(order.customerDueAt)
            ?: return if (!order.scheduledFor.isNullOrBlank()) null else string(R.string.food_seller_orders_due_asap_short)
        return formatDueAt(date)
    }

    private fun buildReadyAtLabel(order: FoodSellerOrderDto): String? {
        val readyAt = parseOrderDate(order.readyAt) ?: return null
        // No ready label when customerDueAtSource is "ready_at" (trimmed, any case), or when
        // readyAt did not parse.
        if (order.customerDueAtSource?.trim()?.equals("ready_at", ignoreCase = true) == true) {
            return null
        }
        return string(R.string.food_seller_order_ready_at_short, formatDueAt(readyAt))
    }

    private fun tabKey(order: FoodSellerOrderDto): OrderTab {
        // Branch order matters: delivery_failed is in ARCHIVE_STATUSES, but the courier branch
        // matches it first, so it never reaches the archive tab. Unknown statuses fall into the
        // active tab.
        return when (order.status.trim().lowercase()) {
            "ready" -> OrderTab.READY
            "handoff", "delivering", "delivery_failed" -> OrderTab.COURIER
            in ARCHIVE_STATUSES -> OrderTab.ARCHIVE
            else -> OrderTab.ACTIVE
        }
    }

    /**
     * Matching is trimmed and case-insensitive. Unknown statuses get a generic label instead of
     * the raw value.
     */
    private fun statusLabel(raw: String): String {
        return when (raw.trim().lowercase()) {
            "new" -> string(R.string.food_seller_order_status_new)
            "accepted" -> string(R.string.food_seller_order_status_accepted)
            "preparing" -> string(R.string.food_seller_order_status_preparing)
            "ready" -> string(R.string.food_seller_order_status_ready)
            "handoff" -> string(R.string.food_seller_order_status_handoff)
            "delivering" -> string(R.string.food_seller_order_status_delivering)
            "delivery_failed" -> string(R.string.food_seller_order_status_delivery_failed)
            "completed" -> string(R.string.food_seller_order_status_completed)
            "canceled_by_customer" -> string(R.string.food_seller_order_status_canceled_by_customer)
            "canceled_by_seller" -> string(R.string.food_seller_order_status_canceled_by_seller)
            "canceled_by_admin" -> string(R.string.food_seller_order_status_canceled_by_admin)
            else -> string(R.string.food_seller_order_status_unknown)
        }
    }

    /**
     * Only new, accepted and preparing offer a quick action, each moving to the next step.
     * runStatusAction then sends each of these targets to a dedicated endpoint.
     */
    private fun quickActionForOrder(order: FoodSellerOrderDto): OrderQuickActionUi? {
        return when (order.status.trim().lowercase()) {
            "new" -> OrderQuickActionUi(
                label = string(R.string.food_seller_order_action_accept),
                targetStatus = "accepted"
            )
            "accepted" -> OrderQuickActionUi(
                label = string(R.string.food_seller_order_action_prepare),
                targetStatus = "preparing"
            )
            "preparing" -> OrderQuickActionUi(
                label = string(R.string.food_seller_order_action_ready),
                targetStatus = "ready"
            )
            else -> null
        }
    }

    /**
     * Only "paid" (trimmed, any case) counts as paid; null or any other value shows the unpaid
     * badge.
     */
    private fun paymentBadgeLabel(statusRaw: String?): String {
        return if (statusRaw?.trim().equals("paid", ignoreCase = true)) {
            string(R.string.food_payment_badge_paid)
        } else {
            string(R.string.food_payment_badge_unpaid)
        }
    }

    private fun deliveryStatusLabel(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            // Null and blank both render as "-", since a value of spaces trims to empty. Unknown
            // non-blank values get the unknown label.
            null -> "-"
            "" -> "-"
            "awaiting_seller_confirmation" -> string(R.string.food_seller_order_delivery_status_awaiting_seller_confirmation)
            "dispatch_queued" -> string(R.string.food_seller_order_delivery_status_dispatch_queued)
            "dispatch_creating" -> string(R.string.food_seller_order_delivery_status_dispatch_creating)
            "pending_dispatch" -> string(R.string.food_seller_order_delivery_status_pending_dispatch)
            "dispatch_created" -> string(R.string.food_seller_order_delivery_status_dispatch_created)
            "picked_up" -> string(R.string.food_seller_order_delivery_status_picked_up)
            "on_the_way" -> string(R.string.food_seller_order_delivery_status_on_the_way)
            "delivered" -> string(R.string.food_seller_order_delivery_status_delivered)
            "dispatch_failed_timeout" -> string(R.string.food_seller_order_delivery_status_dispatch_failed_timeout)
            "dispatch_failed" -> string(R.string.food_seller_order_delivery_status_dispatch_failed)
            else -> string(R.string.food_seller_order_delivery_status_unknown)
        }
    }

    /**
     * For organization payers, a non-blank name wins, then an id-based fallback. With neither, the
     * result is null and toCardUi omits the payer line. "user" gives the customer label, and any
     * other source gives null.
     */
    private fun buildDeliveryPayerLabel(
        payerSource: String?,
        payerOrganizationId: Int?,
        payerOrganizationName: String?
    ): String? {
        return when (payerSource?.trim()?.lowercase()) {
            "organization" -> payerOrganizationName?.trim()?.takeIf { it.isNotBlank() }
                ?: payerOrganizationId?.let {
                    string(R.string.food_seller_order_delivery_payer_org_fallback, it)
                }
            "user" -> string(R.string.food_seller_order_delivery_payer_customer)
            else -> null
        }
    }

    /**
     * Format arguments are passed straight to getString, so each resource's placeholders must
     * match the args given.
     */
    private fun string(resId: Int, vararg args: Any?): String {
        return getApplication<Application>().getString(resId, *args)
    }

    /**
     * Trimmed, case-insensitive check against ARCHIVE_STATUSES. Every status not listed, unknown
     * ones included, counts as active.
     */
    private fun isActiveStatus(raw: String): Boolean {
        val status = raw.trim().lowercase()
        return status !in ARCHIVE_STATUSES
    }

    /**
     * Orders with neither date parsable get Long.MIN_VALUE so the descending sort puts them last;
     * keys 200, MIN and 100 sort as 200, 100, MIN.
     */
    private fun archiveKey(order: FoodSellerOrderDto): Long {
        return parseOrderDate(order.customerDueAt)?.time
            ?: parseOrderDate(order.createdAt)?.time
            ?: Long.MIN_VALUE
    }

    /**
     * Long.MAX_VALUE puts orders without a parsable due time at the end of ascending sorts.
     */
    private fun dueTime(order: FoodSellerOrderDto): Long {
        return parseOrderDate(order.customerDueAt)?.time ?: Long.MAX_VALUE
    }

    /**
     * Same rule for creation time: unparsable values sort last.
     */
    private fun createdTime(order: FoodSellerOrderDto): Long {
        return parseOrderDate(order.createdAt)?.time ?: Long.MAX_VALUE
    }

    /**
     * Archived statuses and undated orders are never overdue. Otherwise the due instant must be
     * strictly before now.
     */
    private fun isOverdue(order: FoodSellerOrderDto, now: Date = Date()): Boolean {
        if (!isActiveStatus(order.status)) return false
        val due = parseOrderDate(order.customerDueAt) ?: return false
        return due.before(now)
    }

    /**
     * Uses the order's own serviceCityTimezone when it is non-null, otherwise the shared zone.
     * Status is not checked here, so callers filter archived orders themselves where needed.
     */
    private fun isDueToday(order: FoodSellerOrderDto): Boolean {
        val due = parseOrderDate(order.customerDueAt) ?: return false
        val zoneId = FoodDateTime.resolveZoneId(order.serviceCityTimezone ?: timezone)
        return isSameDay(due, Date(), zoneId)
    }

    /**
     * Compares with the start of tomorrow in that zone. isSameDay only looks at the calendar day,
     * so any time tomorrow matches.
     */
    private fun isDueTomorrow(order: FoodSellerOrderDto): Boolean {
        val due = parseOrderDate(order.customerDueAt) ?: return false
        val zoneId = FoodDateTime.resolveZoneId(order.serviceCityTimezone ?: timezone)
        return isSameDay(due, tomorrow(zoneId), zoneId)
    }

    /**
     * The cut-off is 23:59:59.999 tomorrow in the shared zone, not the order's own zone. If today
     * is day D, only times on day D+2 or later count.
     */
    private fun isDueLater(order: FoodSellerOrderDto): Boolean {
        if (!isActiveStatus(order.status)) return false
        val due = parseOrderDate(order.customerDueAt) ?: return false
        return due.after(endOfDay(plusDays = 1))
    }

    /**
     * A null instant from FoodDateTime becomes null here, and every caller treats null as having
     * no date.
     */
    private fun parseOrderDate(raw: String?): Date? {
        return FoodDateTime.parseToInstant(raw, timezone)?.let { Date.from(it) }
    }

    /**
     * Always uses the shared zone, even for orders with their own serviceCityTimezone. Today and
     * tomorrow get a fixed word prefix and the time only. Other dates in the current year drop the
     * year, and any other year shows the full numeric date.
     */
    private fun formatDueAt(date: Date): String {
        val zoneId = FoodDateTime.resolveZoneId(timezone)
        val now = Date()
        return when {
            isSameDay(date, now, zoneId) ->
                "сегодня, " + FoodDateTime.formatInstant(date.toInstant(), timezone, "HH:mm")
            isSameDay(date, tomorrow(zoneId), zoneId) ->
                "завтра, " + FoodDateTime.formatInstant(date.toInstant(), timezone, "HH:mm")
            isCurrentYear(date, zoneId) ->
                FoodDateTime.formatInstant(date.toInstant(), timezone, "d MMMM, HH:mm")
            else ->
                FoodDateTime.formatInstant(date.toInstant(), timezone, "dd.MM.yyyy, HH:mm")
        }
    }

    /**
     * Creation time on the card always shows the full numeric date, in the shared zone.
     */
    private fun formatServerDate(raw: String?): String {
        return FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm")
    }

    /**
     * Last millisecond of the day that is plusDays after today in the shared zone; plusDays = 1
     * gives 23:59:59.999 tomorrow.
     */
    private fun endOfDay(plusDays: Int): Date {
        val zoneId = FoodDateTime.resolveZoneId(timezone)
        return Date.from(
            LocalDate.now(zoneId)
                .plusDays(plusDays.toLong())
                .atTime(23, 59, 59, 999_000_000)
                .atZone(zoneId)
                .toInstant()
        )
    }

    /**
     * Midnight at the start of tomorrow in the given zone.
     */
    private fun tomorrow(zoneId: ZoneId): Date {
        return Date.from(LocalDate.now(zoneId).plusDays(1).atStartOfDay(zoneId).toInstant())
    }

    /**
     * Both calendars use the same zone, so two instants match only when they fall on the same
     * local date there. Example: 23:30 and 00:30, one hour apart across midnight, give false.
     */
    private fun isSameDay(left: Date, right: Date, zoneId: ZoneId): Boolean {
        val leftCalendar = Calendar.getInstance().apply {
            timeZone = TimeZone.getTimeZone(zoneId)
            time = left
        }
        val rightCalendar = Calendar.getInstance().apply {
            timeZone = TimeZone.getTimeZone(zoneId)
            time = right
        }
        return leftCalendar.get(Calendar.YEAR) == rightCalendar.get(Calendar.YEAR) &&
            leftCalendar.get(Calendar.DAY_OF_YEAR) == rightCalendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Compares the date's year in the given zone with the current year in that zone.
     */
    private fun isCurrentYear(date: Date, zoneId: ZoneId): Boolean {
        return LocalDate.now(zoneId).year == date.toInstant().atZone(zoneId).year
    }

    /**
     * Takes the first letter of up to two space-separated words, uppercased, so "alpha beta gamma"
     * gives "AB". With no usable name, a positive id gives text like "#42", and anything else
     * gives "?".
     */
    private fun buildInitials(name: String?, orderId: Int): String {
        // sanitizeText runs first, so a blank name or the literal word "null" falls through to the
        // id.
        val initials = sanitizeText(name).orEmpty()
            .split(" ")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
        if (initials.isNotBlank()) return initials
        if (orderId > 0) return "#$orderId"
        return "?"
    }

    /**
     * Trims the value and treats blank text, or the word "null" in any case, as missing.
     */
    private fun sanitizeText(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isBlank() || normalized.equals("null", ignoreCase = true)) {
            return null
        }
        return normalized
    }

    private companion object {
        /**
         * Statuses treated as finished by isActiveStatus and tabKey. In tabKey, the courier branch
         * overrides delivery_failed.
         */
        val ARCHIVE_STATUSES = setOf(
            "completed",
            "delivery_failed",
            "canceled_by_customer",
            "canceled_by_seller",
            "canceled_by_admin"
        )
    }

    /**
     * Passes the same four values to every view model it creates. The unchecked cast means the
     * requested modelClass is never checked.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val organizationName: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FoodSellerOrdersViewModel(application, userId, organizationId, organizationName) as T
        }
    }
}
