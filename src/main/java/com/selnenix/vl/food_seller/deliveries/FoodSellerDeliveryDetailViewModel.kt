/*
 * Holds the screen state for a seller viewing one delivery. The constructor copies the navigation
 * arguments into private fields, buildModel turns those fields into an immutable
 * DeliveryDetailUiModel, and ui is rebuilt whenever a field changes. Each network action
 * (storefront title, share link, schedule change, cash confirmation or dispute, courier track)
 * runs inside runCatching on Dispatchers.IO, then switches to Main to update the fields and
 * Compose state. Results and errors reach the screen as text on the one-shot events channel, while
 * the track goes to its own StateFlow. The in-flight flags stop a second schedule, payment or
 * share-link request from starting while one is pending.
 */
package com.selnenix.vl.food_seller.deliveries

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DeliveryShareLinkDto
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.R
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Built through Factory with a fixed DeliveryDetailArgs. args never changes, so every value that a
 * server reply can update is copied into a var below.
 */
class FoodSellerDeliveryDetailViewModel(
    application: Application,
    private val args: DeliveryDetailArgs,
) : AndroidViewModel(application) {

    /**
     * buildModel reads these vars, not args, so server replies show up on the next rebuild. A
     * schedule update rewrites status and the three time strings, a cash update rewrites the
     * payment fields, and onShareLinkSent rewrites shareLinkSent.
     */
    private var status: String = args.status
    private var scheduledForRaw: String = args.scheduledFor.orEmpty()
    private var deadlineRaw: String = args.deliveryDeadlineAt.orEmpty()
    private var updatedAtRaw: String = args.updatedAt.orEmpty()
    /**
     * Starts empty and is filled only by fetchStorefrontTitle.
     */
    private var storefrontTitle: String = ""
    private var paymentStatus: String? = args.customerPaymentStatus
    private var paymentActualMethod: String? = args.customerPaymentActualMethod
    private var paymentComment: String? = args.customerPaymentComment
    private var shareLinkSent: Boolean = args.shareLinkSent

    /**
     * Built during construction, so buildModel may only read fields declared above this line; the
     * flags, flows and shareLink below are not yet initialized at that point.
     */
    var ui by mutableStateOf(buildModel())
        private set

    /**
     * These also act as reentrancy guards: applyScheduleUpdate and updateCashStatus return early
     * while their flag is true.
     */
    var isUpdatingSchedule by mutableStateOf(false)
        private set
    var isUpdatingPayment by mutableStateOf(false)
        private set

    private val _track = MutableStateFlow<DeliveryTrackUi?>(null)
    val track: StateFlow<DeliveryTrackUi?> = _track

    /**
     * A buffered channel lets trySend deliver from Main without suspending. Through receiveAsFlow,
     * each message goes to one collector once.
     */
    private val _events = Channel<String>(Channel.BUFFERED)
    val events: Flow<String> = _events.receiveAsFlow()

    /**
     * Holds the last link fetched by openShareLink until closeShareLink clears it.
     */
    var shareLink by mutableStateOf<DeliveryShareLinkDto?>(null)
        private set
    var isShareLinkLoading by mutableStateOf(false)
        private set

    /**
     * Runs once per ViewModel. Until the fetch returns, ui shows an empty storefrontTitle.
     */
    init {
        fetchStorefrontTitle()
    }

    private fun fetchStorefrontTitle() {
        // Without a positive organization and user id no request is sent, and the title stays
        // empty.
        if (args.organizationId <= 0 || args.userId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            // An exception, a null storefront and a blank title all end as "", which leaves ui
            // untouched.
            val title = runCatching {
                FoodSellerApi.getStorefront(
                    organizationId = args.organizationId,
                    userId = args.userId,
                )?.title
            }.getOrNull()?.trim().orEmpty()
            if (title.isNotBlank()) {
                // Switches back to Main because ui is Compose state, which the UI reads.
                withContext(Dispatchers.Main) {
                    storefrontTitle = title
                    ui = buildModel()
                }
            }
        }
    }

    /**
     * Fetches a share link for this delivery, with at most one request in flight at a time.
     */
    fun openShareLink() {
        if (isShareLinkLoading || args.deliveryId <= 0) return
        isShareLinkLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.createDeliveryShareLink(
                    organizationId = args.organizationId,
                    requestId = args.deliveryId,
                    userId = args.userId,
                )
            }
            withContext(Dispatchers.Main) {
                isShareLinkLoading = false
                // On success the sheet data is set. On failure the server message is used, and a
                // fixed text replaces it when it is null or blank.
                result.onSuccess { shareLink = it }
                result.onFailure {
                    _events.trySend(
                        it.message?.takeIf { message -> message.isNotBlank() }
                            ?: "Не удалось получить ссылку",
                    )
                }
            }
        }
    }

    fun closeShareLink() {
        shareLink = null
    }

    /**
     * Marks the link as sent locally first, so the status line changes even if the server call
     * fails; the server result is ignored. Only the first call rebuilds ui, but every call with
     * valid ids reports the channel to the server.
     */
    fun onShareLinkSent(channel: String) {
        if (!shareLinkSent) {
            shareLinkSent = true
            ui = buildModel()
        }
        // The local flag is set even when the ids are invalid; only the server report is skipped.
        if (args.deliveryId <= 0 || args.organizationId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                FoodSellerApi.markDeliveryShareSent(
                    organizationId = args.organizationId,
                    requestId = args.deliveryId,
                    userId = args.userId,
                    channel = channel,
                )
            }
        }
    }

    /**
     * Uses the same id check as showMap. A failed fetch leaves track at its previous value, which
     * is null before the first success.
     */
    fun loadTrack() {
        if (!showMap()) return
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.fetchCourierRequestDeliveryTrack(
                    organizationId = args.organizationId,
                    requestId = args.deliveryId,
                    userId = args.userId,
                )
            }
            withContext(Dispatchers.Main) {
                // The city timezone is passed in for the factory to use as a fallback.
                result.onSuccess { dto ->
                    _track.value = DeliveryTrackUiFactory.build(
                        context = getApplication<Application>(),
                        track = dto,
                        fallbackTimezone = timezone,
                    )
                }
            }
        }
    }

    /**
     * A null or blank city timezone falls back to Europe/Moscow for every date shown and for the
     * schedule sent to the server.
     */
    val timezone: String
        get() = args.serviceCityTimezone.orEmpty().ifBlank { "Europe/Moscow" }

    /**
     * The raw server string as last received; it is "" when no schedule is set.
     */
    val currentScheduledFor: String
        get() = scheduledForRaw

    /**
     * Turns the picked instant into the server ISO form in the delivery's timezone before
     * launching, and sends the note along with it.
     */
    fun applyScheduleUpdate(selectedInstant: Instant, note: String) {
        if (isUpdatingSchedule) return
        isUpdatingSchedule = true
        val payloadIso = FoodDateTime.toServerIso(Date.from(selectedInstant), timezone)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.updateCourierRequestSchedule(
                    organizationId = args.organizationId,
                    requestId = args.deliveryId,
                    userId = args.userId,
                    scheduledFor = payloadIso,
                    note = note,
                )
            }
            withContext(Dispatchers.Main) {
                isUpdatingSchedule = false
                // The reply is authoritative: status and times are replaced, and null times become
                // "", which dateOrDash shows as not specified.
                result.onSuccess { dto ->
                    status = dto.status
                    scheduledForRaw = dto.scheduledFor.orEmpty()
                    deadlineRaw = dto.deliveryDeadlineAt.orEmpty()
                    updatedAtRaw = dto.updatedAt.orEmpty()
                    ui = buildModel()
                    _events.trySend(str(R.string.food_seller_delivery_update_schedule_success))
                }
                result.onFailure { error ->
                    _events.trySend(
                        error.message?.takeIf { it.isNotBlank() }
                            ?: str(R.string.food_seller_delivery_update_schedule_failed),
                    )
                }
            }
        }
    }

    /**
     * Confirms that the cash arrived, with no comment.
     */
    fun confirmCashReceived() {
        updateCashStatus(disputed = false, comment = null)
    }

    /**
     * Opens a dispute over the cash handover, with the seller's comment.
     */
    fun disputeCashHandover(comment: String) {
        updateCashStatus(disputed = true, comment = comment)
    }

    /**
     * One path serves both cash actions; disputed picks the endpoint and the success text. It is
     * blocked while a payment update is pending or when there is no delivery id.
     */
    private fun updateCashStatus(disputed: Boolean, comment: String?) {
        if (isUpdatingPayment || args.deliveryId <= 0) return
        isUpdatingPayment = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                if (disputed) {
                    FoodSellerApi.disputeCourierCashHandover(
                        organizationId = args.organizationId,
                        userId = args.userId,
                        requestId = args.deliveryId,
                        comment = comment,
                    )
                } else {
                    FoodSellerApi.confirmCourierCashReceived(
                        organizationId = args.organizationId,
                        userId = args.userId,
                        requestId = args.deliveryId,
                    )
                }
            }
            withContext(Dispatchers.Main) {
                isUpdatingPayment = false
                result.onSuccess { dto ->
                    paymentStatus = dto.status
                    paymentActualMethod = dto.actualMethod
                    // Shows the dispute comment if there is one, otherwise the collection-failure
                    // comment.
                    paymentComment = dto.disputeComment ?: dto.collectionFailureComment
                    ui = buildModel()
                    _events.trySend(
                        if (disputed) {
                            "Спор по наличным зарегистрирован"
                        } else {
                            "Получение наличных подтверждено"
                        },
                    )
                }
                // Falls back to the fixed text only when the message is null; a blank message is
                // sent as it is.
                result.onFailure { error ->
                    _events.trySend(error.message ?: "Не удалось обновить оплату")
                }
            }
        }
    }

    /**
     * Resolves resources through the Application, so strings follow the app's current
     * configuration.
     */
    private fun str(resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)

    /**
     * True only when delivery, organization and user ids are all positive. It controls both the
     * map flag in the model and whether loadTrack runs.
     */
    private fun showMap(): Boolean =
        args.deliveryId > 0 && args.organizationId > 0 && args.userId > 0

    /**
     * An opened time from args takes precedence. Example: shareLinkOpenedAt "2024-…" gives "Клиент
     * открыл ссылку: <date>"; if it is blank but a link was sent, it gives the not-yet-opened
     * text; otherwise null. The opened time is never refreshed here.
     */
    private fun buildShareLinkStatus(timezone: String): String? {
        val openedAt = args.shareLinkOpenedAt?.takeIf { it.isNotBlank() }
        return when {
            openedAt != null ->
                "Клиент открыл ссылку: ${dateOrDash(openedAt, timezone)}"
            shareLinkSent ->
                "Клиент ещё не открывал ссылку"
            else -> null
        }
    }

    /**
     * Rebuilds the whole model from the current fields on each change. The amount is kopecks/100
     * in ru-RU format, so 123456 becomes "1 234,56 ₽" and 0 or less gives null. Schedule edits
     * need a waiting status and all three ids positive. Cash confirmation is offered only for
     * cash_handed_over, and sharing is offered for any status except canceled.
     */
    private fun buildModel(): DeliveryDetailUiModel {
        val tz = timezone
        val (statusText, statusKind) = mapStatus(status)
        val courier = buildCourier()
        return DeliveryDetailUiModel(
            deliveryId = args.deliveryId,
            deliveryPublicCode = args.deliveryPublicCode,
            orgName = args.organizationName.takeUnless { it.isBlank() }
                ?: str(R.string.food_seller_org_fallback, args.organizationId),
            storefrontTitle = storefrontTitle,
            statusLabel = statusText,
            statusKind = statusKind,
            sourceLabel = if (args.sourceType.trim().equals("order", true)) {
                // sourceType is trimmed and compared case-insensitively with "order"; any other
                // value, including empty, is labelled as a free call.
                str(R.string.food_seller_delivery_source_order)
            } else {
                str(R.string.food_seller_delivery_source_free_call)
            },
            primaryTime = buildPrimaryTime(tz),
            metaText = str(
                R.string.food_seller_delivery_detail_meta_format,
                dateOrDash(args.createdAt, tz),
                dateOrDash(updatedAtRaw, tz),
            ),
            pickupValue = buildPickupValue(),
            destinationValue = valueOrDash(args.deliveryAddress),
            recipientName = normalize(args.recipientName),
            payerValue = normalize(args.payerName),
            tokensValue = tokensValue(),
            scheduleValue = dateOrDash(scheduledForRaw, tz),
            deadlineValue = dateOrDash(deadlineRaw, tz),
            comment = normalize(args.customerComment),
            customerPhone = normalize(args.recipientPhone),
            courierPhone = normalize(args.courierPhone),
            canChat = canOpenStorefrontChat(status),
            canUpdateSchedule = canSellerUpdateSchedule(status) &&
                args.userId > 0 &&
                args.organizationId > 0 &&
                args.deliveryId > 0,
            canOpenOrder = args.foodOrderId > 0 &&
                args.userId > 0 &&
                args.organizationId > 0,
            foodOrderId = args.foodOrderId,
            showMap = showMap(),
            courier = courier,
            customerPaymentMethodLabel = when (args.customerPaymentMethod) {
                "cash" -> "Наличные"
                "terminal" -> "Терминал"
                "paid" -> "Заказ оплачен"
                else -> null
            },
            customerPaymentStatusLabel = when (paymentStatus) {
                "pending" -> "Ожидается оплата клиента"
                "collected" -> "Оплата принята"
                "cash_received_by_seller" -> "Наличные получены точкой"
                "cash_handover_pending" -> "Наличные у курьера"
                "cash_handed_over" -> "Курьер отметил передачу наличных"
                "disputed" -> "Наличные не получены — открыт спор"
                "collection_failed" -> "Оплату принять не удалось"
                "not_required" -> "Действий не требуется"
                else -> null
            },
            customerPaymentAmountLabel = args.customerPaymentAmountKopecks
                .takeIf { it > 0 }
                ?.let { kopecks ->
                    String.format(
                        Locale("ru", "RU"),
                        "%,.2f ₽",
                        kopecks / 100.0,
                    )
                },
            customerPaymentComment = normalize(paymentComment),
            canConfirmCashReceived = paymentStatus == "cash_handed_over",
            canShareLink = !status.trim().equals("canceled", ignoreCase = true),
            shareLinkStatus = buildShareLinkStatus(tz),
            containsEnergyDrinks18Plus = args.containsEnergyDrinks18Plus,
        )
    }

    /**
     * Every field is normalized, so blank or "null" strings become null. hasAny is therefore true
     * as soon as any field survives. An unknown courier type is shown as its raw text. The car
     * block shows for car/auto types or when a brand or plate exists.
     */
    private fun buildCourier(): CourierUi {
        val name = normalize(args.courierName)
        val phone = normalize(args.courierPhone)
        val type = normalize(args.courierType)
        val bike = normalize(args.courierBicycleModel)
        val carBrand = normalize(args.courierCarBrand)
        val carModel = normalize(args.courierCarModel)
        val carPlate = normalize(args.courierCarPlate)
        return CourierUi(
            name = name,
            phone = phone,
            typeLabel = mapCourierTypeLabel(type) ?: type,
            bicycleModel = bike,
            carBrand = carBrand,
            carModel = carModel,
            carPlate = carPlate,
            showCar = isCarCourierType(type) || carBrand != null || carPlate != null,
            hasAny = listOf(
                name,
                phone,
                type,
                bike,
                carBrand,
                carModel,
                carPlate,
            ).any { !it.isNullOrBlank() },
        )
    }

    /**
     * Matches the trimmed, lowercased status. Unknown or null statuses get the unknown label with
     * NEUTRAL kind; canceled is the only DANGER case.
     */
    private fun mapStatus(raw: String?): Pair<String, DeliveryStatusKind> {
        return when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "new" -> str(R.string.courier_request_status_new) to DeliveryStatusKind.NEUTRAL
            "waiting_scheduled_dispatch" -> str(R.string.courier_request_status_waiting_scheduled_dispatch) to DeliveryStatusKind.NEUTRAL
            "waiting_seller_confirmation" -> str(R.string.courier_request_status_waiting_seller_confirmation) to DeliveryStatusKind.NEUTRAL
            "broadcasted" -> str(R.string.courier_request_status_broadcasted) to DeliveryStatusKind.NEUTRAL
            "accepted" -> str(R.string.courier_request_status_accepted) to DeliveryStatusKind.ACTIVE
            "to_pickup" -> str(R.string.courier_request_status_to_pickup) to DeliveryStatusKind.ACTIVE
            "arrived_pickup" -> str(R.string.courier_request_status_arrived_pickup) to DeliveryStatusKind.ACTIVE
            "picked_up" -> str(R.string.courier_request_status_picked_up) to DeliveryStatusKind.ACTIVE
            "on_the_way" -> str(R.string.courier_request_status_on_the_way) to DeliveryStatusKind.ACTIVE
            "delivered" -> str(R.string.courier_request_status_delivered) to DeliveryStatusKind.DONE
            "canceled" -> str(R.string.courier_request_status_canceled) to DeliveryStatusKind.DANGER
            else -> str(R.string.courier_request_status_unknown) to DeliveryStatusKind.NEUTRAL
        }
    }

    /**
     * Prefers the schedule, then the creation time, then an unknown text. Example: a schedule at
     * 14:30 local today gives the today text with "14:30", tomorrow gives the tomorrow text, and
     * any other date gives the full "dd.MM.yyyy HH:mm".
     */
    private fun buildPrimaryTime(timezone: String): String {
        scheduledForRaw.takeIf { it.isNotBlank() }?.let { raw ->
            val instant = FoodDateTime.parseToInstant(raw, timezone)
            if (instant != null) {
                val zone = FoodDateTime.resolveZoneId(timezone)
                val target = instant.atZone(zone)
                // Today is taken in the delivery zone, not the device zone, so the today and
                // tomorrow labels match the delivery city's calendar.
                val today = LocalDate.now(zone)
                val timeStr = target.format(DateTimeFormatter.ofPattern("HH:mm"))
                return when (target.toLocalDate()) {
                    today -> str(R.string.food_seller_delivery_today_time, timeStr)
                    today.plusDays(1) -> str(R.string.food_seller_delivery_tomorrow_time, timeStr)
                    else -> str(
                        R.string.food_seller_delivery_scheduled_for,
                        FoodDateTime.formatInstant(instant, timezone, "dd.MM.yyyy HH:mm"),
                    )
                }
            }
            // Reached when the raw schedule cannot be parsed into an instant; the formatter still
            // gets the raw text.
            return str(
                R.string.food_seller_delivery_scheduled_for,
                FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm"),
            )
        }
        if (!args.createdAt.isNullOrBlank()) {
            return str(
                R.string.food_seller_delivery_created_at,
                FoodDateTime.format(args.createdAt, timezone, "dd.MM.yyyy HH:mm"),
            )
        }
        return str(R.string.food_seller_delivery_time_unknown)
    }

    /**
     * Joins title and address when both exist, shows whichever one exists otherwise, and shows not
     * specified when neither does.
     */
    private fun buildPickupValue(): String {
        val title = normalize(args.pickupPointTitle)
        val address = normalize(args.pickupPointAddress)
        return when {
            title != null && address != null ->
                str(R.string.food_seller_delivery_detail_pickup_value_format, title, address)
            title != null -> title
            address != null -> address
            else -> str(R.string.food_seller_delivery_detail_not_specified)
        }
    }

    /**
     * Negative counts are clamped to 0. Charged tokens win when positive; otherwise a positive
     * estimate gives the "from" text, e.g. charged 0 and estimated 5 gives "from 5". Anything else
     * shows the estimating text.
     */
    private fun tokensValue(): String {
        val charged = args.chargedTokens.coerceAtLeast(0)
        val estimated = args.estimatedTokens?.coerceAtLeast(0)
        return when {
            charged > 0 -> str(R.string.food_seller_delivery_detail_tokens_value, charged)
            estimated != null && estimated > 0 ->
                str(R.string.food_seller_delivery_detail_tokens_from_value, estimated)
            else -> str(R.string.food_seller_delivery_detail_tokens_estimating)
        }
    }

    /**
     * Null or blank gives not specified; any other value is formatted in the given timezone.
     */
    private fun dateOrDash(raw: String?, timezone: String): String =
        if (raw.isNullOrBlank()) {
            str(R.string.food_seller_delivery_detail_not_specified)
        } else {
            FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm")
        }

    private fun valueOrDash(raw: String?): String =
        normalize(raw) ?: str(R.string.food_seller_delivery_detail_not_specified)

    /**
     * Trims the value and treats blank or a literal "null" in any case as missing. Example: " NULL
     * " gives null and " Ann " gives "Ann".
     */
    private fun normalize(value: String?): String? =
        value?.trim().orEmpty().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * "car" and "auto" both count as a car, after trimming and lowercasing.
     */
    private fun isCarCourierType(raw: String?): Boolean {
        val value = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return value == "car" || value == "auto"
    }

    /**
     * Returns null for unknown types so that buildCourier can show the raw type text instead.
     */
    private fun mapCourierTypeLabel(raw: String?): String? {
        val value = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when (value) {
            "bicycle" -> str(R.string.courier_type_bicycle)
            "car", "auto" -> str(R.string.courier_type_car)
            "foot" -> str(R.string.courier_type_foot)
            else -> null
        }
    }

    /**
     * Chat is offered only from accepted through delivered; new, waiting, broadcasted and canceled
     * deliveries have no chat.
     */
    private fun canOpenStorefrontChat(raw: String?): Boolean {
        val value = raw.orEmpty().trim().lowercase(Locale.ROOT)
        return value == "accepted" ||
            value == "to_pickup" ||
            value == "arrived_pickup" ||
            value == "picked_up" ||
            value == "on_the_way" ||
            value == "delivered"
    }

    /**
     * Only the two waiting states allow the seller to reschedule.
     */
    private fun canSellerUpdateSchedule(raw: String?): Boolean {
        val value = (raw ?: "").trim().lowercase(Locale.ROOT)
        return value == "waiting_scheduled_dispatch" || value == "waiting_seller_confirmation"
    }

    /**
     * create ignores modelClass and always builds this ViewModel, which is why the cast is
     * unchecked.
     */
    class Factory(
        private val application: Application,
        private val args: DeliveryDetailArgs,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerDeliveryDetailViewModel(application, args) as T
    }
}
