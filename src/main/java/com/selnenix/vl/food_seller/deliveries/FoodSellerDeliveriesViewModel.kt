/*
 * Loads a seller organization's courier requests and its storefront title on a background
 * dispatcher, keeps the full list in memory, and publishes a filtered, display-ready list through
 * a state flow. load must run before anything is shown. setFilter only re-filters the cached list
 * and never calls the network, so switching filters is instant once one load has succeeded. Each
 * request is turned into resource-based labels for status, time, dispatch or pickup-wait hint,
 * payer, cash handover and tokens. The nested Factory hands the user id, organization id and
 * organization name to the constructor.
 */
package com.selnenix.vl.food_seller.deliveries

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerCourierRequestListItemDto
import com.selnenix.vl.R
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Список курьерских заявок продавца с фильтрами. */
class FoodSellerDeliveriesViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    private val organizationName: String
) : AndroidViewModel(application) {

    /**
     * Starts as Loading, so the screen shows progress until the first load finishes; only Loading,
     * Content and Error are ever set here.
     */
    private val _uiState = MutableStateFlow<FoodSellerDeliveriesUiState>(FoodSellerDeliveriesUiState.Loading)
    val uiState: StateFlow<FoodSellerDeliveriesUiState> = _uiState

    /**
     * Unfiltered result of the last successful fetch, replaced as a whole and never merged; every
     * filter change rebuilds the visible list from it.
     */
    private var allItems: List<FoodSellerCourierRequestListItemDto> = emptyList()
    /**
     * Kept across refreshes: a failed or blank storefront lookup leaves the previous title in
     * place.
     */
    private var storefrontTitle = ""
    /**
     * Defaults to ACTIVE, so the first content shows only requests still in progress or with
     * customer cash outstanding.
     */
    private var filter = DeliveryFilter.ACTIVE

    fun load() {
        // A non-positive id means there is no valid seller context, so an error is shown and no
        // request is made.
        if (userId <= 0 || organizationId <= 0) {
            _uiState.value = FoodSellerDeliveriesUiState.Error(text(R.string.food_seller_bad_context))
            return
        }
        // If content is already on screen, a reload keeps it visible with a refresh flag instead
        // of a full-screen spinner; keep is captured here and used again after the fetch.
        val keep = _uiState.value as? FoodSellerDeliveriesUiState.Content
        if (keep != null) {
            _uiState.value = keep.copy(isRefreshing = true)
        } else {
            _uiState.value = FoodSellerDeliveriesUiState.Loading
        }
        // Both network calls run one after the other on IO; state changes happen only inside the
        // Main block below, so allItems and storefrontTitle are written from one thread.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // Запрашиваем заявки во всех статусах; фильтрация выполняется локально.
                FoodSellerApi.fetchCourierRequests(organizationId, userId, "all", 200, 0)
            }
            // A storefront failure is swallowed so it cannot fail the list: an exception, a null
            // storefront or a null title all end up as an empty string.
            val storefront = runCatching { FoodSellerApi.getStorefront(organizationId, userId)?.title }
                .getOrNull()
                ?.trim()
                .orEmpty()
            withContext(Dispatchers.Main) {
                if (storefront.isNotBlank()) storefrontTitle = storefront
                result
                    .onSuccess { items ->
                        allItems = items
                        emitContent()
                    }
                    .onFailure { error ->
                        if (keep != null) {
                            // On a failed refresh the cached list stays, shown under the current
                            // filter with the refresh flag cleared; Error replaces the screen only
                            // when nothing had been loaded before.
                            emitContent()
                        } else {
                            _uiState.value = FoodSellerDeliveriesUiState.Error(
                                error.message ?: text(R.string.food_seller_network_error)
                            )
                        }
                    }
            }
        }
    }

    fun setFilter(newFilter: DeliveryFilter) {
        // Re-selecting the current filter returns early. While loading or in error the new filter
        // is only stored, and the next emitContent applies it.
        if (filter == newFilter) return
        filter = newFilter
        if (_uiState.value is FoodSellerDeliveriesUiState.Content) emitContent()
    }

    private fun emitContent() {
        // Filtering runs before mapping, so toUi only formats items that will be visible.
        val filtered = allItems.filter { matchesFilter(it) }.map { it.toUi() }
        // totalCount is the size of the whole cached list, not the filtered one: with 12 loaded
        // requests and 3 delivered, the DELIVERED filter gives 3 items and totalCount 12.
        _uiState.value = FoodSellerDeliveriesUiState.Content(
            items = filtered,
            storefrontTitle = storefrontTitle,
            filter = filter,
            totalCount = allItems.size,
            isRefreshing = false
        )
    }

    /**
     * ACTIVE keeps everything except delivered and canceled, plus delivered requests whose
     * customer cash is still unconfirmed. A delivered request with cash status cash_handed_over
     * therefore appears under both ACTIVE and DELIVERED. FREE_CALL accepts any source other than
     * "order", including a blank one.
     */
    private fun matchesFilter(item: FoodSellerCourierRequestListItemDto): Boolean = when (filter) {
        DeliveryFilter.ALL -> true
        DeliveryFilter.ACTIVE -> item.status.trim().lowercase() !in setOf("delivered", "canceled") ||
                (item.status.trim().lowercase() == "delivered" && item.hasUnconfirmedCustomerCash())
        DeliveryFilter.DELIVERED -> item.status.trim().lowercase() == "delivered"
        DeliveryFilter.FREE_CALL -> item.sourceType.trim().lowercase() != "order"
    }

    private fun FoodSellerCourierRequestListItemDto.toUi(): DeliveryItemUi {
        // Falls back to Europe/Moscow when the request has no city timezone; every date label for
        // this item uses this same zone.
        val timezone = serviceCityTimezone ?: "Europe/Moscow"
        val statusUi = toStatusUi()
        // The payer is the name, else a resource string built from the id, else "-", which
        // shouldShowPayer treats as no payer.
        val payerLabel = payerOrganizationName
            ?: payerOrganizationId?.let { org -> text(R.string.food_seller_order_delivery_payer_org_fallback, org) }
            ?: "-"
        val title = text(R.string.food_seller_delivery_title_format, publicCode.ifBlank { "—" })
        val sourceLabel = if (sourceType == "order") {
            text(R.string.food_seller_delivery_source_order)
        } else {
            text(R.string.food_seller_delivery_source_free_call)
        }
        // The pickup-waiting text takes priority, and the scheduled-dispatch text is used only
        // when it is null; they require different statuses, so at most one of them is non-null. A
        // missing foodOrderId becomes 0.
        return DeliveryItemUi(
            raw = this,
            title = title,
            statusLabel = statusUi.first,
            statusKind = statusUi.second,
            sourceLabel = sourceLabel,
            whenText = buildWhen(timezone),
            dispatchHint = formatPickupWaitingHint(this)
                ?: formatScheduledDispatchHint(this, timezone),
            deliveredAtLabel = formatDeliveredAtLabel(this, timezone),
            addressText = text(R.string.food_seller_delivery_address_format, deliveryAddress),
            payerText = if (shouldShowPayer(this, payerLabel)) {
                text(R.string.food_seller_delivery_payer_format, payerLabel)
            } else {
                null
            },
            cashHandoverHint = cashHandoverHint(this),
            tokensText = formatTokens(this),
            orderId = foodOrderId ?: 0,
            containsEnergyDrinks18Plus = containsEnergyDrinks18Plus
        )
    }

    /**
     * Resolves through the application context, so labels use app resources without holding an
     * Activity.
     */
    private fun text(resId: Int, vararg args: Any?): String =
        getApplication<Application>().getString(resId, *args)

    /**
     * The status is trimmed and lowercased before matching; a null or unrecognized status gets the
     * unknown label with the NEUTRAL kind.
     */
    private fun FoodSellerCourierRequestListItemDto.toStatusUi(): Pair<String, DeliveryStatusKind> =
        when (status?.trim()?.lowercase()) {
            "new" -> text(R.string.courier_request_status_new) to DeliveryStatusKind.NEUTRAL
            "accepted" -> text(R.string.courier_request_status_accepted) to DeliveryStatusKind.ACTIVE
            "to_pickup" -> text(R.string.courier_request_status_to_pickup) to DeliveryStatusKind.ACTIVE
            "arrived_pickup" -> text(R.string.courier_request_status_arrived_pickup) to DeliveryStatusKind.ACTIVE
            "picked_up" -> text(R.string.courier_request_status_picked_up) to DeliveryStatusKind.ACTIVE
            "on_the_way" -> text(R.string.courier_request_status_on_the_way) to DeliveryStatusKind.ACTIVE
            "delivered" -> text(R.string.courier_request_status_delivered) to DeliveryStatusKind.DONE
            "canceled" -> text(R.string.courier_request_status_canceled) to DeliveryStatusKind.DANGER
            "waiting_seller_confirmation" -> text(R.string.courier_request_status_waiting_seller_confirmation) to DeliveryStatusKind.NEUTRAL
            "waiting_scheduled_dispatch" -> text(R.string.courier_request_status_waiting_scheduled_dispatch) to DeliveryStatusKind.NEUTRAL
            "broadcasted" -> text(R.string.courier_request_status_broadcasted) to DeliveryStatusKind.NEUTRAL
            else -> text(R.string.courier_request_status_unknown) to DeliveryStatusKind.NEUTRAL
        }

    /**
     * scheduledFor wins over createdAt. Only a scheduled time gets today or tomorrow wording; a
     * creation time is always a full date under the created-at label.
     */
    private fun FoodSellerCourierRequestListItemDto.buildWhen(timezone: String): String {
        val whenRaw = scheduledFor?.takeIf { it.isNotBlank() }
            ?: createdAt?.takeIf { it.isNotBlank() }
        return when {
            whenRaw.isNullOrBlank() -> text(R.string.food_seller_delivery_time_unknown)
            scheduledFor.isNullOrBlank() -> text(
                R.string.food_seller_delivery_created_at,
                FoodDateTime.format(whenRaw, timezone, "dd.MM.yyyy HH:mm")
            )
            else -> formatPrimaryTime(whenRaw, timezone)
        }
    }

    /**
     * If the raw value cannot be parsed to an instant, FoodDateTime.format is applied to the raw
     * string under the scheduled label. Today and tomorrow are taken in the request's zone, not
     * the device's: a time of 23:30 on the next local day in that zone gives the tomorrow label
     * with "23:30".
     */
    private fun formatPrimaryTime(raw: String, timezoneRaw: String): String {
        val instant = FoodDateTime.parseToInstant(raw, timezoneRaw)
            ?: return text(
                R.string.food_seller_delivery_scheduled_for,
                FoodDateTime.format(raw, timezoneRaw, "dd.MM.yyyy HH:mm")
            )
        val zoneId = FoodDateTime.resolveZoneId(timezoneRaw)
        val localDateTime = instant.atZone(zoneId)
        val today = LocalDate.now(zoneId)
        val time = localDateTime.format(DateTimeFormatter.ofPattern("HH:mm"))
        return when (localDateTime.toLocalDate()) {
            today -> text(R.string.food_seller_delivery_today_time, time)
            today.plusDays(1) -> text(R.string.food_seller_delivery_tomorrow_time, time)
            else -> text(
                R.string.food_seller_delivery_scheduled_for,
                FoodDateTime.formatInstant(instant, timezoneRaw, "dd.MM.yyyy HH:mm")
            )
        }
    }

    private fun formatDeliveredAtLabel(
        item: FoodSellerCourierRequestListItemDto,
        timezoneRaw: String
    ): String? {
        // Only delivered requests get this label, and it is null when deliveredAt is missing or
        // cannot be parsed.
        if (!item.status.trim().equals("delivered", ignoreCase = true)) return null
        val instant = FoodDateTime.parseToInstant(item.deliveredAt, timezoneRaw) ?: return null
        return text(
            R.string.food_seller_delivery_delivered_at_compact,
            FoodDateTime.formatInstant(instant, timezoneRaw, "HH:mm")
        )
    }

    private fun formatTokens(item: FoodSellerCourierRequestListItemDto): String {
        // A charged amount wins over the estimate. A negative estimate is clamped to 0 and then
        // treated like a missing one, so the estimating text is shown.
        val charged = item.deliveryChargeTokens()
        val estimated = item.estimatedTokens?.coerceAtLeast(0)
        return when {
            charged > 0 -> text(R.string.food_seller_delivery_tokens_format, charged)
            estimated != null && estimated > 0 -> text(R.string.food_seller_delivery_tokens_from_format, estimated)
            else -> text(R.string.food_seller_delivery_tokens_estimating)
        }
    }

    /**
     * Плательщика не показываем, если источник оплаты — организация и это та же
     * организация-продавец (по id или по имени).
     */
    private fun shouldShowPayer(
        item: FoodSellerCourierRequestListItemDto,
        payerName: String
    ): Boolean {
        // "-" is the marker toUi uses when there is neither a payer name nor a payer id.
        if (payerName == "-") return false
        val source = item.payerSource?.trim()?.lowercase().orEmpty()
        // This only matches when payerOrganizationId is non-null, so two missing ids never count
        // as the same organization.
        val sameOrgById = item.payerOrganizationId != null &&
            item.payerOrganizationId == item.organizationId
        val sameOrgByName = organizationName.isNotBlank() &&
            payerName.trim().equals(organizationName.trim(), ignoreCase = true)
        // The payer is hidden only when the source is an organization and that organization is the
        // seller; any other source is shown even if the name matches.
        if (source == "organization" && (sameOrgById || sameOrgByName)) return false
        return true
    }

    /**
     * Counts only cash payments in one of three pending states; any other status lets a delivered
     * request drop out of ACTIVE.
     */
    private fun FoodSellerCourierRequestListItemDto.hasUnconfirmedCustomerCash(): Boolean {
        val payment = customerPayment ?: return false
        if (!(payment.actualMethod.orEmpty()).trim().equals("cash", ignoreCase = true)) return false
        val status = payment.status.orEmpty().trim().lowercase()
        return status in setOf("cash_handover_pending", "cash_handed_over", "disputed")
    }

    private fun cashHandoverHint(item: FoodSellerCourierRequestListItemDto): String? {
        if (!item.hasUnconfirmedCustomerCash()) return null
        // Maps the same three statuses that hasUnconfirmedCustomerCash accepts to their own hints.
        return when (item.customerPayment?.status.orEmpty().trim().lowercase()) {
            "cash_handover_pending" -> text(R.string.food_seller_delivery_cash_waiting_handover)
            "cash_handed_over" -> text(R.string.food_seller_delivery_cash_waiting_confirmation)
            "disputed" -> text(R.string.food_seller_delivery_cash_disputed)
            else -> null
        }
    }

    private fun formatPickupWaitingHint(item: FoodSellerCourierRequestListItemDto): String? {
        val waiting = item.pickupWaiting ?: return null
        val status = item.status.trim().lowercase()
        // Shown only while the courier is at pickup and the waiting record is active.
        if (status != "arrived_pickup" || !waiting.active) return null
        val freeUntilMs = parseInstantMillis(waiting.freeUntil)
        val now = System.currentTimeMillis()
        if (waiting.paidEnabled && freeUntilMs != null && now > freeUntilMs) {
            // Paid minutes round up: 61 s past freeUntil gives ceil(1.017) = 2 minutes, and at 5
            // tokens per minute the text shows 10.
            val paidMinutes = ceil((now - freeUntilMs) / 60_000.0).toInt().coerceAtLeast(0)
            return "Платное ожидание: $paidMinutes мин. · ${waiting.paidTokensPerMinute * paidMinutes} кр."
        }
        if (freeUntilMs != null) {
            // The countdown stops at zero; 125 s left shows "2:05". With paid waiting disabled, an
            // expired free period keeps showing 0:00.
            val remainSec = ((freeUntilMs - now) / 1000).coerceAtLeast(0)
            val remainMin = remainSec / 60
            val rem = remainSec % 60
            return "Бесплатное ожидание: $remainMin:${rem.toString().padStart(2, '0')}"
        }
        // Reached when freeUntil is missing or cannot be parsed.
        return "Курьер ожидает заказ"
    }

    private fun parseInstantMillis(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Tries Instant.parse first and then OffsetDateTime.parse; if both throw, or the value is
        // blank, the result is null.
        return runCatching { Instant.parse(raw).toEpochMilli() }
            .getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

    private fun formatScheduledDispatchHint(
        item: FoodSellerCourierRequestListItemDto,
        timezoneRaw: String
    ): String? {
        val isDispatchWait = item.status.trim().equals("waiting_scheduled_dispatch", ignoreCase = true)
        if (!isDispatchWait) return null
        // Manual dispatch always gets the manual text, whatever the start time.
        if (!item.scheduledDispatchAutoStartEnabled) {
            return text(R.string.food_seller_delivery_dispatch_hint_manual)
        }
        // Auto-start without a start time produces no hint at all.
        val startRaw = item.scheduledDispatchStartsAt ?: return null
        val instant = FoodDateTime.parseToInstant(startRaw, timezoneRaw)
            ?: return text(
                R.string.food_seller_delivery_dispatch_hint_date,
                FoodDateTime.format(startRaw, timezoneRaw, "dd.MM.yyyy HH:mm")
            )
        val zoneId = FoodDateTime.resolveZoneId(timezoneRaw)
        val localDateTime = instant.atZone(zoneId)
        val today = LocalDate.now(zoneId)
        val time = localDateTime.format(DateTimeFormatter.ofPattern("HH:mm"))
        // Same today, tomorrow or full-date choice as formatPrimaryTime, with the dispatch strings
        // instead.
        return when (localDateTime.toLocalDate()) {
            today -> text(R.string.food_seller_delivery_dispatch_hint_today, time)
            today.plusDays(1) -> text(R.string.food_seller_delivery_dispatch_hint_tomorrow, time)
            else -> text(
                R.string.food_seller_delivery_dispatch_hint_date,
                FoodDateTime.formatInstant(instant, timezoneRaw, "dd.MM.yyyy HH:mm")
            )
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val organizationName: String
    ) : ViewModelProvider.Factory {
        /**
         * The unchecked cast means this factory builds this ViewModel whatever modelClass it is
         * asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerDeliveriesViewModel(application, userId, organizationId, organizationName) as T
    }
}
