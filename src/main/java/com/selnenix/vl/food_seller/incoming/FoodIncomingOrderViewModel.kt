/*
 * Loads one incoming order, checks that it is still "new" and turns it into a Content state with
 * display labels and a default ready time; any other status ends in a ResolvedElsewhere event
 * instead. selectReadyPreset and selectCustomReadyAt change only the ready-time fields of Content,
 * through updateReadyAt. accept, reject and snooze each go through submit, which needs Content,
 * refuses a second call while isSubmitting is set, re-syncs signed auth and runs the call on the
 * IO dispatcher. The screen renders from state, while one-off results arrive on events.
 */
package com.selnenix.vl.food_seller.incoming

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder экрана входящего заказа продавца.
 * Загружает свежий заказ по id, управляет выбором времени готовности
 * и выполняет одно из трёх seller-action: принять, отклонить, напомнить позже.
 */
class FoodIncomingOrderViewModel(
    application: Application,
    val userId: Int,
    val organizationId: Int,
    val orderId: Int
) : AndroidViewModel(application) {
    /**
     * Passes the three ids into the view model along with the Application.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val orderId: Int
    ) : ViewModelProvider.Factory {
        /**
         * Returns this view model whatever class is asked for, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodIncomingOrderViewModel(application, userId, organizationId, orderId) as T
    }

    private val authRepository by lazy { AuthRepositoryImpl(application) }

    /**
     * Starts as Loading, so the first collector sees the loading state before the load in init
     * finishes.
     */
    private val _state =
        MutableStateFlow<FoodIncomingOrderUiState>(FoodIncomingOrderUiState.Loading)
    val state: StateFlow<FoodIncomingOrderUiState> = _state

    /**
     * The last event is replayed, so an event emitted while nothing is collecting reaches the next
     * collector. The one-slot buffer lets a single emit go through without waiting for a slow
     * collector.
     */
    private val _events = MutableSharedFlow<FoodIncomingOrderEvent>(replay = 1, extraBufferCapacity = 1)
    val events: SharedFlow<FoodIncomingOrderEvent> = _events

    init {
        // Runs once on construction; load can be called again later, for example to retry from
        // Error.
        load()
    }

    fun load() {
        // Treats any id of zero or below as missing and fails without a network call.
        if (userId <= 0 || organizationId <= 0 || orderId <= 0) {
            _state.value = FoodIncomingOrderUiState.Error("Не удалось определить заказ или пользователя")
            return
        }
        // Resets to Loading so a retry from Error shows progress again.
        _state.value = FoodIncomingOrderUiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Auth is synced before each fetch, the same as before each action in submit.
                FoodSellerApi.syncSignedAuth(authRepository)
                FoodSellerApi.fetchOrderById(orderId, organizationId, userId)
            }.onSuccess { order ->
                if (order.status.trim().lowercase(Locale.ROOT) != "new") {
                    // The status check ignores case and surrounding spaces, so " NEW " counts as
                    // new; otherwise the state is left as it was and only the event is sent.
                    _events.emit(FoodIncomingOrderEvent.ResolvedElsewhere)
                    return@onSuccess
                }
                // A missing or blank zone becomes "Europe/Moscow"; this same string is stored in
                // Content, so updateReadyAt later formats in the same zone.
                val timezone = order.serviceCityTimezone?.trim().orEmpty().ifBlank {
                    "Europe/Moscow"
                }
                val zone = FoodDateTime.resolveZoneId(timezone)
                // The default ready time is 30 minutes, which is 1800 seconds, from now.
                val defaultReadyAt = Instant.now().plusSeconds(DEFAULT_READY_MINUTES * 60L)
                // customerDueAt wins over scheduledFor; if neither parses to an instant, the label
                // becomes "Как можно скорее".
                val customerDueAt = FoodDateTime.parseToInstant(
                    order.customerDueAt ?: order.scheduledFor,
                    timezone
                )
                // Without a money block, items of 300 and 200 with a total of 650 give goods 500
                // and delivery 150; a total below the goods sum gives delivery 0.
                val foodAmount = order.money?.foodCustomerAmount
                    ?: order.items.sumOf { it.lineTotal }.coerceAtLeast(0)
                val deliveryAmount = order.money?.customerDeliveryAmount
                    ?: (order.totalAmount - foodAmount).coerceAtLeast(0)
                // Any fulfillment method other than "delivery", including null, is labelled as
                // pickup, and the delivery amount is shown only for delivery.
                _state.value = FoodIncomingOrderUiState.Content(
                    publicCode = order.publicCode,
                    customerName = order.customerName?.trim().orEmpty().ifBlank { "Покупатель" },
                    customerComment = order.customerComment?.trim()?.takeIf { it.isNotBlank() },
                    fulfillmentLabel = if (order.fulfillmentMethod?.lowercase(Locale.ROOT) == "delivery") {
                        "Доставка"
                    } else {
                        "Самовывоз"
                    },
                    deliveryAddress = order.deliveryAddressShort ?: order.deliveryAddress,
                    paymentLabel = paymentLabel(order.paymentMethod, order.paymentStatus),
                    dueAtLabel = customerDueAt?.atZone(zone)?.let(::formatOfferDateTime)
                        ?: "Как можно скорее",
                    timezone = timezone,
                    items = order.items.map { item ->
                        IncomingOrderItemUi(
                            name = item.productName,
                            quantity = item.quantity,
                            lineTotal = item.lineTotal
                        )
                    },
                    goodsAmount = foodAmount,
                    deliveryAmount = deliveryAmount,
                    showDeliveryAmount = order.fulfillmentMethod?.lowercase(Locale.ROOT) == "delivery",
                    totalAmount = order.totalAmount,
                    selectedReadyAtMillis = defaultReadyAt.toEpochMilli(),
                    selectedReadyAtLabel = formatOfferDateTime(defaultReadyAt.atZone(zone)),
                    selectedPresetMinutes = DEFAULT_READY_MINUTES
                )
            }.onFailure { error ->
                _state.value = FoodIncomingOrderUiState.Error(
                    error.message ?: "Не удалось загрузить заказ"
                )
            }
        }
    }

    /**
     * Only the time is clamped to 5 to 240 minutes; the preset stored is the value passed in, so
     * 300 gives a time 240 minutes ahead with preset 300.
     */
    fun selectReadyPreset(minutes: Int) {
        updateReadyAt(
            readyAtMillis = Instant.now()
                .plusSeconds(minutes.coerceIn(5, 240) * 60L)
                .toEpochMilli(),
            preset = minutes
        )
    }

    fun selectCustomReadyAt(epochMillis: Long) {
        // A custom time is pushed to at least one minute from now, so a past pick becomes now plus
        // 60 seconds, and the preset is cleared.
        val minimum = System.currentTimeMillis() + 60_000L
        updateReadyAt(epochMillis.coerceAtLeast(minimum), preset = null)
    }

    private fun updateReadyAt(readyAtMillis: Long, preset: Int?) {
        // Changes Content only and leaves Loading or Error as they are; clearing errorMessage
        // hides a failed action's message once the time changes.
        _state.update { current ->
            if (current is FoodIncomingOrderUiState.Content) {
                current.copy(
                    selectedReadyAtMillis = readyAtMillis,
                    selectedReadyAtLabel = formatOfferDateTime(
                        Instant.ofEpochMilli(readyAtMillis)
                            .atZone(FoodDateTime.resolveZoneId(current.timezone))
                    ),
                    selectedPresetMinutes = preset,
                    errorMessage = null
                )
            } else {
                current
            }
        }
    }

    fun accept() {
        submit {
            // readyAt is the selected instant as an ISO-8601 UTC string, read from the snapshot
            // that submit captured.
            FoodSellerApi.acceptOrder(
                orderId,
                organizationId,
                userId,
                readyAt = Instant.ofEpochMilli(selectedReadyAtMillis).toString(),
                expectedStatus = "new"
            )
            FoodIncomingOrderEvent.Accepted
        }
    }

    fun reject(reason: String) {
        submit {
            // The reason goes out unchanged, with "new" as the expected status.
            FoodSellerApi.cancelOrder(orderId, organizationId, userId, reason, "new")
            FoodIncomingOrderEvent.Rejected
        }
    }

    fun snooze(minutes: Int) {
        submit {
            // minutes go out unclamped, unlike the ready presets.
            FoodSellerApi.snoozeIncomingOrder(
                orderId = orderId,
                organizationId = organizationId,
                userId = userId,
                minutes = minutes
            )
            FoodIncomingOrderEvent.Snoozed
        }
    }

    /**
     * action runs with the current Content as receiver and returns the event to emit on success.
     */
    private fun submit(action: FoodIncomingOrderUiState.Content.() -> FoodIncomingOrderEvent) {
        val current = _state.value as? FoodIncomingOrderUiState.Content ?: return
        // isSubmitting is set before the coroutine starts, so a second call after this one returns
        // is ignored.
        if (current.isSubmitting) return
        _state.value = current.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                FoodSellerApi.syncSignedAuth(authRepository)
                // The action sees the snapshot taken before launch, so time changes made during
                // the request do not alter it.
                current.action()
            }.onSuccess { event ->
                _events.emit(event)
            }.onFailure { error ->
                _state.update { latest ->
                    if (latest is FoodIncomingOrderUiState.Content) {
                        // On failure the flag and message are applied to the latest state, keeping
                        // changes made while the request ran; on success isSubmitting stays true.
                        latest.copy(
                            isSubmitting = false,
                            errorMessage = error.message ?: "Не удалось выполнить действие"
                        )
                    } else {
                        latest
                    }
                }
            }
        }
    }

    private fun paymentLabel(paymentMethod: String?, paymentStatus: String?): String =
        when {
            // A "paid" status wins over the method, so wallet plus paid shows "Оплачено"; a null
            // or unknown method falls to the else branch.
            paymentStatus?.lowercase(Locale.ROOT) == "paid" -> "Оплачено"
            paymentMethod?.lowercase(Locale.ROOT) == "card_courier" -> "Картой курьеру"
            paymentMethod?.lowercase(Locale.ROOT) == "cash_courier" -> "Наличными курьеру"
            paymentMethod?.lowercase(Locale.ROOT) == "wallet" -> "Кристаллами"
            paymentMethod?.lowercase(Locale.ROOT) == "online_transfer" -> "Онлайн-перевод"
            paymentMethod?.lowercase(Locale.ROOT) == "pay_on_pickup" -> "Оплата при получении"
            else -> "Оплата ожидается"
        }

    private fun formatOfferDateTime(value: ZonedDateTime): String {
        val today = ZonedDateTime.now(value.zone).toLocalDate()
        // "Today" is judged in the value's own zone; a time on any other day also shows day and
        // month.
        val pattern = if (value.toLocalDate() == today) "HH:mm" else "dd.MM, HH:mm"
        return value.format(
            DateTimeFormatter.ofPattern(
                pattern,
                Locale.forLanguageTag("ru-RU")
            )
        )
    }

    private companion object {
        /**
         * Used for both the initial ready time and the initial preset, so the two match when
         * Content first appears.
         */
        const val DEFAULT_READY_MINUTES = 30
    }
}
