/*
 * Runs the cart and checkout screen for one user and one storefront. load fetches the storefront
 * and products off the main thread, reconciles the persisted cart and bundle lines against them
 * and publishes one Content state through uiState, while one-shot signals such as a finished order
 * go out through the events channel. Most user actions read the current Content, write the change
 * through to FoodCartStore, replace the state with a copy and then re-run coupon validation or
 * refreshDeliveryQuote so derived prices follow the cart. Actions that start with currentContent
 * do nothing while the state is Loading or Error. Schedule helpers compute every time in the
 * service city zone, and placeOrder runs a fixed chain of local checks before it sends the order.
 */
package com.selnenix.vl.food_customer.cart

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodBundleCartLine
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodMobileApiHttpException
import com.selnenix.vl.FoodOrderLineInput
import com.selnenix.vl.FoodProductConfigurator
import com.selnenix.vl.FoodProductSelection
import com.selnenix.vl.FoodStorefrontDto
import com.selnenix.vl.R
import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.isUsablePickerCoordinate
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.UserProfile
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * userId and storefrontId together key every FoodCartStore read and write made here, so two view
 * models for different storefronts keep separate carts.
 */
class FoodCustomerCartViewModel(
    application: Application,
    val userId: Int,
    val storefrontId: Int,
    val storefrontTitle: String
) : AndroidViewModel(application) {

    /**
     * Although lazy, this is created during construction, because the serviceCityZoneId
     * initializer below reads the profile through it.
     */
    internal val authRepository by lazy { AuthRepositoryImpl(getApplication()) }
    /**
     * Re-read in onResume, so schedule times follow a service city that changed on another screen.
     */
    private var serviceCityZoneId = resolveServiceCityZone()
    /**
     * Only load sets Loading or Error; every other writer goes through currentContent or
     * updateContent and so only replaces an existing Content.
     */
    private val _uiState = MutableStateFlow<FoodCustomerCartUiState>(FoodCustomerCartUiState.Loading)
    val uiState: StateFlow<FoodCustomerCartUiState> = _uiState

    /**
     * BUFFERED lets send from a coroutine return at once while the buffer has room, and
     * receiveAsFlow hands each event to a single collector exactly once, so a navigation signal is
     * not replayed.
     */
    private val _events = Channel<CartEvent>(Channel.BUFFERED)
    val events: Flow<CartEvent> = _events.receiveAsFlow()

    private var deliveryQuoteJob: Job? = null
    /**
     * Bumped on every quote refresh or reset. The value captured at launch goes to the quote
     * fetch, so any later bump makes that captured id stale.
     */
    internal var deliveryQuoteRequestId: Int = 0

    /**
     * The auth sync runs first so that it has already happened when load issues the storefront and
     * product requests.
     */
    init {
        FoodMobileApi.syncSignedAuth(authRepository)
        load()
    }

    fun load() {
        // A non-positive id cannot name a storefront, so the error is shown without any network
        // call.
        if (storefrontId <= 0) {
            _uiState.value = FoodCustomerCartUiState.Error(
                getApplication<Application>().getString(R.string.food_customer_bad_storefront)
            )
            return
        }
        _uiState.value = FoodCustomerCartUiState.Loading
        viewModelScope.launch {
            val storefrontResult = runCatching {
                withContext(Dispatchers.IO) { loadStorefront() }
            }
            // A null here covers both a thrown exception and a fetch that returned null; the
            // exception message is preferred and the generic network text is the fallback.
            val storefront = storefrontResult.getOrNull()
            if (storefront == null) {
                _uiState.value = FoodCustomerCartUiState.Error(
                    storefrontResult.exceptionOrNull()?.message
                        ?: getApplication<Application>().getString(R.string.food_customer_network_error)
                )
                return@launch
            }
            // A storefront that exists but has ordering turned off stops loading before products
            // are fetched.
            if (!storefront.ordersEnabled) {
                _uiState.value = FoodCustomerCartUiState.Error(
                    getApplication<Application>().getString(R.string.food_customer_ordering_disabled)
                )
                return@launch
            }
            val productsResult = runCatching {
                withContext(Dispatchers.IO) { loadProducts() }
            }
            // A failed product load shows an error and leaves the stored cart untouched.
            val products = productsResult.getOrElse { error ->
                _uiState.value = FoodCustomerCartUiState.Error(
                    error.message
                        ?: getApplication<Application>().getString(R.string.food_customer_network_error)
                )
                return@launch
            }
            val byId = products.associateBy { it.id }
            val cartLines = FoodCartStore.loadLines(getApplication(), userId, storefrontId)
                .mapNotNull { line ->
                    val product = byId[line.productId] ?: return@mapNotNull null
                    // Only a plain line with no stored price, variant or modifiers picks up the
                    // current catalog name and price; configured lines keep the price they were
                    // added with.
                    if (line.unitPrice <= 0 && line.variantId == null && line.modifierOptionIds.isEmpty()) {
                        line.copy(productName = product.name, unitPrice = product.price)
                    } else {
                        line
                    }
                }
            val bundleLines = FoodCartStore.loadBundleLines(getApplication(), userId, storefrontId)
            // Bundle checks run on the IO dispatcher like the other fetches; the result carries
            // the surviving lines and two flags used for the notice below.
            val bundleValidation = withContext(Dispatchers.IO) { validateBundles(bundleLines) }
            val validBundleLines = bundleValidation.lines
            // The cleaned lists are written back, so dropped lines also disappear from storage and
            // do not return on the next load.
            FoodCartStore.replaceBundleLines(getApplication(), userId, storefrontId, validBundleLines)
            FoodCartStore.replaceLines(getApplication(), userId, storefrontId, cartLines)
            val comment = FoodCartStore.getComment(getApplication(), userId, storefrontId)
            val couponCode = FoodCartStore.getCouponCode(getApplication(), userId, storefrontId)
            val profile = authRepository.getCurrentProfile()
            // Pickup wins when both methods are supported, and a storefront that supports neither
            // still starts on pickup.
            val fulfillment = when {
                storefront.supportsPickup -> "pickup"
                storefront.supportsDelivery -> "delivery"
                else -> "pickup"
            }
            // The default time is now plus the storefront's maximum ETA, so the form starts with
            // the latest expected ready time.
            val asapEta = asapPlannedDateTime(storefront)
            val asapDate = asapEta.toLocalDate()
            val asapTime = asapEta.toLocalTime()
            val contactName = profile?.fullName?.trim()?.takeIf { it.isNotBlank() }
            val contactPhone = profile?.phone?.trim()?.takeIf { it.isNotBlank() }
            val deliveryAddress = profile?.effectiveDeliveryAddress?.trim()?.takeIf { it.isNotBlank() }
            // A removed bundle takes precedence; the connection notice appears only when nothing
            // was removed but validation could not run.
            val bundleRemovedNotice = when {
                bundleValidation.removedInvalidBundle ->
                    "Недоступные или изменённые комбо удалены из корзины"
                bundleValidation.validationUnavailable ->
                    "Не удалось обновить цену комбо. Проверьте подключение и повторите попытку"
                else -> null
            }
            // normalizePayment swaps the online_transfer default for the first allowed method when
            // the storefront does not accept it.
            _uiState.value = FoodCustomerCartUiState.Content(
                storefront = storefront,
                products = products,
                lines = cartLines,
                bundleLines = validBundleLines,
                comment = comment!!,
                fulfillmentMethod = fulfillment,
                paymentMethod = "online_transfer",
                isScheduled = false,
                scheduledDate = asapDate,
                scheduledTime = asapTime,
                recipientName = contactName,
                recipientPhone = contactPhone,
                deliveryAddress = deliveryAddress,
                deliveryProfile = profile,
                deliveryLat = profile?.deliveryLat,
                deliveryLng = profile?.deliveryLng,
                couponInput = couponCode.orEmpty(),
                couponCode = couponCode,
                statusMessage = bundleRemovedNotice,
                doorDeliveryAddressKey = addressKey(profile)
            ).normalizePayment()
            // A saved coupon is checked again against the cart as just loaded, and the quote
            // refresh then prices delivery for this fresh state.
            couponCode?.let { validateCoupon(it) }
            refreshDeliveryQuote()
        }
    }

    /**
     * Picks up profile edits made while the screen was hidden, such as a new address or contact.
     */
    fun onResume() {
        serviceCityZoneId = resolveServiceCityZone()
        val state = currentContent() ?: return
        val profile = authRepository.getCurrentProfile()
        val newAddressKey = addressKey(profile)
        // The key compares every address field, so a change in any one of them counts as a new
        // address.
        val addressChanged = newAddressKey != state.doorDeliveryAddressKey
        // A quote, zone or door-delivery choice made for the old address is dropped; when the
        // address is the same they are kept and only the error flags are reset before the new
        // quote.
        updateContent {
            copy(
                recipientName = profile?.fullName?.trim()?.takeIf { it.isNotBlank() },
                recipientPhone = profile?.phone?.trim()?.takeIf { it.isNotBlank() },
                deliveryAddress = (profile?.effectiveDeliveryAddress?.trim().orEmpty())
                    .takeIf { it.isNotBlank() },
                deliveryProfile = profile,
                deliveryLat = profile?.deliveryLat,
                deliveryLng = profile?.deliveryLng,
                deliveryQuoteError = null,
                deliveryUnavailable = false,
                deliveryQuote = if (addressChanged) null else deliveryQuote,
                resolvedDeliveryZoneId = if (addressChanged) null else resolvedDeliveryZoneId,
                doorDeliveryAddressKey = newAddressKey,
                doorDeliveryAvailable = if (addressChanged) false else doorDeliveryAvailable,
                doorDeliverySurcharge = if (addressChanged) 0 else doorDeliverySurcharge,
                doorDeliverySelected = if (addressChanged) false else doorDeliverySelected,
                doorDeliveryUserChoice = if (addressChanged) null else doorDeliveryUserChoice
            )
        }
        refreshDeliveryQuote()
    }

    /**
     * Builds one comparable value from every address field, which onResume uses to detect an
     * address change.
     */
    private fun addressKey(profile: UserProfile?) = deliveryAddressKey(
        profile?.effectiveDeliveryAddress,
        profile?.deliveryLat,
        profile?.deliveryLng,
        profile?.deliveryAddressType,
        profile?.deliveryApartment,
        profile?.deliveryEntrance,
        profile?.deliveryFloor
    )

    fun setQuantity(identity: String, rawValue: Int) {
        val state = currentContent() ?: return
        // Values outside 0..99 are clamped, so 150 becomes 99 and -3 becomes 0, and 0 removes the
        // line from the list.
        val qty = rawValue.coerceIn(0, 99)
        val nextLines = state.lines.mapNotNull { line ->
            if (line.identity != identity) return@mapNotNull line
            if (qty <= 0) null else line.copy(quantity = qty)
        }
        // The store receives the clamped quantity, so storage and state agree on the value.
        FoodCartStore.setLineQuantity(getApplication(), userId, storefrontId, identity, qty)
        _uiState.value = state.copy(
            lines = nextLines,
            couponQuote = null,
            couponError = null,
            statusMessage = null
        ).normalizePayment()
        // The old coupon quote was cleared above, so it is priced again only while product lines
        // remain; an empty product list skips the request.
        val couponCode = state.couponCode
        if (couponCode != null && nextLines.isNotEmpty()) {
            validateCoupon(couponCode)
        }
        refreshDeliveryQuote()
    }

    fun removeItem(identity: String) {
        setQuantity(identity, 0)
    }

    /**
     * The lines are reloaded from the store after the write rather than edited here, so the state
     * shows exactly what the store kept, and the delivery quote is cleared before the refresh.
     */
    fun setBundleQuantity(identity: String, quantity: Int) {
        val state = currentContent() ?: return
        FoodCartStore.setBundleLineQuantity(getApplication(), userId, storefrontId, identity, quantity)
        val updated = FoodCartStore.loadBundleLines(getApplication(), userId, storefrontId)
        _uiState.value = state.copy(
            bundleLines = updated,
            couponQuote = null,
            deliveryQuote = null,
            couponError = null
        ).normalizePayment()
        state.couponCode?.let { validateCoupon(it) }
        refreshDeliveryQuote()
    }

    /**
     * Empties products, bundles, comment and coupon together; the coupon is not validated again
     * because nothing is left to price.
     */
    fun clearCart() {
        val state = currentContent() ?: return
        FoodCartStore.clearCart(getApplication(), userId, storefrontId)
        _uiState.value = state.copy(
            lines = emptyList(),
            bundleLines = emptyList(),
            comment = "",
            couponCode = null,
            couponInput = "",
            couponQuote = null,
            couponError = null,
            statusMessage = null
        ).normalizePayment()
        refreshDeliveryQuote()
    }

    /**
     * Each edit is written to the store at once, so the comment survives leaving the screen.
     */
    fun setComment(text: String) {
        if (currentContent() == null) return
        FoodCartStore.setComment(getApplication(), userId, storefrontId, text)
        updateContent { copy(comment = text) }
    }

    /**
     * Uppercases and keeps only letters, digits, '-' and '_', capped at 40 characters; for example
     * "ab c!" becomes "ABC".
     */
    fun setCouponInput(value: String) {
        val normalized = value.uppercase()
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            .take(40)
        updateContent { copy(couponInput = normalized, couponError = null) }
    }

    fun applyCoupon() {
        // Blank input is ignored instead of sending an empty code for validation.
        val code = currentContent()?.couponInput?.trim().orEmpty()
        if (code.isBlank()) return
        validateCoupon(code)
    }

    /**
     * The stored code is cleared before the state, and the quote is refreshed because the goods
     * total no longer includes the discount.
     */
    fun removeCoupon() {
        FoodCartStore.setCouponCode(getApplication(), userId, storefrontId, null)
        updateContent {
            copy(
                couponInput = "",
                couponCode = null,
                couponQuote = null,
                couponLoading = false,
                couponError = null
            ).normalizePayment()
        }
        refreshDeliveryQuote()
    }

    /**
     * The state snapshot taken here is the one sent with the request, so cart edits made while it
     * is running are not part of this quote.
     */
    private fun validateCoupon(rawCode: String) {
        val state = currentContent() ?: return
        val normalizedCode = rawCode.trim().uppercase()
        // Zero-quantity lines are dropped; a cart with no product lines and no bundles returns
        // before couponLoading is set.
        val lines = state.lines
            .filter { it.quantity > 0 }
            .map { FoodOrderLineInput(it.productId, it.quantity, it.variantId, it.modifierOptionIds) }
        if (lines.isEmpty() && state.bundleLines.isEmpty()) {
            return
        }
        updateContent { copy(couponLoading = true, couponError = null) }
        viewModelScope.launch {
            runCheckoutSafely {
                requestCouponQuote(normalizedCode, lines, state)
            }.onSuccess { quote ->
                FoodCartStore.setCouponCode(getApplication(), userId, storefrontId, quote.code)
                updateContent {
                    copy(
                        couponLoading = false,
                        couponInput = quote.code,
                        couponCode = quote.code,
                        couponQuote = quote,
                        couponError = null
                    ).normalizePayment()
                }
                // The delivery quote depends on goodsAfterCouponAmount, so it is refreshed after
                // both success and failure.
                refreshDeliveryQuote()
            }.onFailure { error ->
                FoodCartStore.setCouponCode(getApplication(), userId, storefrontId, null)
                updateContent {
                    copy(
                        couponLoading = false,
                        couponCode = null,
                        couponQuote = null,
                        couponError = couponMessage(error)
                    ).normalizePayment()
                }
                refreshDeliveryQuote()
            }
        }
    }

    /**
     * Reads a nested message object from an HTTP error body: a body {"message":{"message":"X"}}
     * yields X, while a non-JSON body, a missing field or a blank value falls back to the
     * exception message and then to the fixed text.
     */
    private fun couponMessage(error: Throwable): String {
        val raw = (error as? FoodMobileApiHttpException)?.responseBody.orEmpty()
        return runCatching {
            JSONObject(raw).optJSONObject("message")?.optString("message")
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: error.message?.takeIf { it.isNotBlank() }
            ?: "Промокод недействителен"
    }

    /**
     * Exposes the private extension below under the same rule.
     */
    internal fun isInvalidBundleResponse(error: Throwable): Boolean = error.isInvalidBundleResponse()

    /**
     * Only HTTP errors with code 400, 404, 409 or 422 count; a 500 or a non-HTTP error such as a
     * timeout does not.
     */
    private fun Throwable.isInvalidBundleResponse(): Boolean =
        this is FoodMobileApiHttpException &&
            code in setOf(400, 404, 409, 422)

    fun selectFulfillment(method: String) {
        val state = currentContent() ?: return
        // Anything other than "delivery" is treated as pickup, so "Courier" is checked against
        // supportsPickup and selects pickup.
        val normalized = method.trim().lowercase()
        val supported = if (normalized == "delivery") {
            state.supportsDelivery
        } else {
            state.supportsPickup
        }
        if (!supported) return
        val newMethod = if (normalized == "delivery") {
            "delivery"
        } else {
            "pickup"
        }
        // Choosing the current method does nothing, so the quote and door-delivery state are not
        // reset for a repeat tap.
        if (newMethod == state.fulfillmentMethod) return
        // Switching method drops the zone, quote and door-delivery state, including the user's own
        // door choice, because they apply to only one method.
        _uiState.value = state.copy(
            fulfillmentMethod = newMethod,
            resolvedDeliveryZoneId = null,
            deliveryQuote = null,
            deliveryQuoteError = null,
            deliveryUnavailable = false,
            statusMessage = null,
            doorDeliveryAvailable = false,
            doorDeliverySurcharge = 0,
            doorDeliverySelected = false,
            doorDeliveryUserChoice = null
        ).normalizePayment()
        refreshDeliveryQuote()
    }

    fun selectPayment(method: String) {
        val state = currentContent() ?: return
        val normalized = method.trim().lowercase()
        // The method is lowercased before the check, so "CASH" matches an allowed "cash"; anything
        // not allowed leaves the choice unchanged.
        if (normalized !in state.allowedPayments) return
        updateContent { copy(paymentMethod = normalized) }
    }

    fun setScheduled(scheduled: Boolean) {
        val state = currentContent() ?: return
        // Turning scheduling off resets the date and time to the ASAP estimate; turning it on
        // keeps the current values as the starting point.
        if (!scheduled) {
            val asapEta = asapPlannedDateTime(state.storefront)
            _uiState.value = state.copy(
                isScheduled = false,
                scheduledDate = asapEta.toLocalDate(),
                scheduledTime = asapEta.toLocalTime(),
                resolvedDeliveryZoneId = null,
                deliveryQuote = null,
                statusMessage = null
            )
        } else {
            _uiState.value = state.copy(
                isScheduled = true,
                resolvedDeliveryZoneId = null,
                deliveryQuote = null,
                statusMessage = null
            )
        }
        refreshDeliveryQuote()
    }

    fun setScheduledDateTime(date: LocalDate, time: LocalTime) {
        val state = currentContent() ?: return
        // Times before the minimum are raised to it: with a minimum of 12:40, a pick of 12:30 is
        // stored as 12:40, while 13:00 stays.
        val minDateTime = minScheduledDateTime()
        val candidate = LocalDateTime.of(date, time)
        val clamped = if (candidate.isBefore(minDateTime)) minDateTime else candidate
        _uiState.value = state.copy(
            scheduledDate = clamped.toLocalDate(),
            scheduledTime = clamped.toLocalTime(),
            resolvedDeliveryZoneId = null,
            deliveryQuote = null,
            statusMessage = null
        )
        refreshDeliveryQuote()
    }

    fun setDoorDelivery(selected: Boolean) {
        val state = currentContent() ?: return
        // Ignored unless delivery is chosen, and selecting is refused when door delivery is not
        // offered; deselecting is always allowed.
        if (!state.isDelivery) return
        if (selected && !state.doorDeliveryOffered) return
        // doorDeliveryUserChoice records an explicit choice, so refreshDeliveryQuote uses it
        // instead of the profile default; repeating the same choice does nothing.
        if (state.doorDeliveryUserChoice == selected) return
        updateContent {
            copy(
                deliveryQuote = null,
                statusMessage = null,
                doorDeliverySelected = selected,
                doorDeliveryUserChoice = selected
            )
        }
        refreshDeliveryQuote()
    }

    fun retryDeliveryQuote() {
        refreshDeliveryQuote()
    }

    private fun refreshDeliveryQuote() {
        val state = currentContent() ?: return
        // For pickup any running quote is cancelled and its id made stale, and every delivery
        // field, including doorDeliverySelected, is cleared.
        if (!state.isDelivery) {
            deliveryQuoteJob?.cancel()
            deliveryQuoteRequestId += 1
            updateContent {
                copy(
                    deliveryQuote = null,
                    resolvedDeliveryZoneId = null,
                    deliveryQuoteError = null,
                    deliveryUnavailable = false,
                    doorDeliveryAvailable = false,
                    doorDeliverySurcharge = 0,
                    doorDeliverySelected = false
                )
            }
            return
        }
        val lat = state.deliveryLat
        val lng = state.deliveryLng
        val address = state.deliveryAddress
        // Without coordinates and an address nothing can be priced, so the same reset happens but
        // the door-delivery selection is left as it was.
        if (lat == null || lng == null || address.isNullOrBlank()) {
            deliveryQuoteJob?.cancel()
            deliveryQuoteRequestId += 1
            updateContent {
                copy(
                    deliveryQuote = null,
                    resolvedDeliveryZoneId = null,
                    deliveryQuoteError = null,
                    deliveryUnavailable = false,
                    doorDeliveryAvailable = false,
                    doorDeliverySurcharge = 0
                )
            }
            return
        }
        val profile = authRepository.getCurrentProfile()
        // The profile's address type and apartment give the default door choice, which is used
        // only when the user has made none.
        val defaultDoorDelivery = isDoorDeliveryEligibleProfile(
            profile?.deliveryAddressType,
            profile?.deliveryApartment
        )
        val doorDelivery = state.doorDeliveryUserChoice ?: defaultDoorDelivery
        val goodsTotal = state.goodsAfterCouponAmount
        val scheduledFor = buildScheduledForIso()
        // The new id is taken before the previous job is cancelled, so whatever the old job was
        // still doing carries a stale id.
        val requestId = ++deliveryQuoteRequestId
        deliveryQuoteJob?.cancel()
        deliveryQuoteJob = viewModelScope.launch {
            fetchDeliveryQuote(requestId, goodsTotal, lat, lng, doorDelivery, scheduledFor)
        }
    }

    fun saveDeliveryDetails(
        apartment: String,
        entrance: String,
        floor: String,
        intercom: String,
        comment: String,
        addressType: String,
        point: ConfirmedPickerPoint? = null,
        onResult: (success: Boolean, error: String?) -> Unit
    ) {
        // A second call while a save is running returns without calling onResult.
        if (currentContent()?.isSavingDeliveryDetails == true) return
        val currentProfile = authRepository.getCurrentProfile() ?: run {
            onResult(false, "Выберите и подтвердите адрес в профиле")
            return
        }
        // Without a newly confirmed point the profile must already hold an address and both
        // coordinates.
        if (point == null && (currentProfile.deliveryAddress.isBlank() || currentProfile.deliveryLat == null || currentProfile.deliveryLng == null)) {
            onResult(false, "Выберите и подтвердите адрес в профиле")
            return
        }
        // Only the first field error is reported, even when several fields are invalid.
        val errors = DeliveryDetails.errors(addressType, apartment, entrance, floor)
        if (errors.isNotEmpty()) {
            onResult(false, errors.values.first())
            return
        }
        // A supplied point must be confirmed by the user and have usable coordinates before
        // anything is sent.
        if (point != null && (!point.confirmedByUser || !isUsablePickerCoordinate(point.lat, point.lng))) {
            onResult(false, "Подтвердите адрес и точку")
            return
        }
        updateContent { copy(isSavingDeliveryDetails = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                saveDeliveryDetailsRemote(
                    point = point,
                    currentProfile = currentProfile,
                    deliveryApartment = apartment,
                    deliveryEntrance = entrance,
                    deliveryFloor = floor,
                    deliveryIntercom = intercom,
                    deliveryComment = comment,
                    deliveryAddressType = addressType
                )
            }
            // On success onResume reloads the profile into the state and refreshes the quote
            // before the saving flag is cleared and the caller is told.
            if (result.success) onResume()
            updateContent { copy(isSavingDeliveryDetails = false) }
            onResult(result.success, result.errorMessage)
        }
    }

    fun placeOrder() {
        // Orders need a real user id, so a non-positive one returns without a message.
        if (userId <= 0) return
        val state = currentContent() ?: return
        if (!state.ordersEnabled) {
            updateContent {
                copy(
                    statusMessage = getApplication<Application>().getString(R.string.food_customer_ordering_disabled)
                )
            }
            return
        }
        // A line is invalid when its product is gone, no longer sellable, or its variant and
        // modifiers fail the product's current configuration; one such line blocks the whole
        // order.
        val invalidCartLine = state.lines.firstOrNull { line ->
            val product = state.productsById[line.productId]
            val configuration = product?.advancedConfiguration
            product == null ||
                !product.isSellable ||
                !FoodProductConfigurator.validate(
                    configuration,
                    FoodProductSelection(line.variantId, line.modifierOptionIds)
                ).isValid
        }
        if (invalidCartLine != null) {
            updateContent {
                copy(
                    statusMessage = "Состав товара изменился. Удалите позицию и настройте её заново"
                )
            }
            return
        }
        val lines = state.lines
            .filter { it.quantity > 0 }
            .map { FoodOrderLineInput(it.productId, it.quantity, it.variantId, it.modifierOptionIds) }
        if (lines.isEmpty() && state.bundleLines.isEmpty()) {
            updateContent {
                copy(statusMessage = getApplication<Application>().getString(R.string.food_customer_empty_cart))
            }
            return
        }
        // A blank comment is sent as null rather than an empty string.
        val comment = state.comment.trim().ifBlank { null }
        val deliveryAddress = state.deliveryAddress?.trim().orEmpty()
        // A missing address is handed to the screen as an event rather than a status message.
        if (state.isDelivery && deliveryAddress.isBlank()) {
            viewModelScope.launch { _events.send(CartEvent.RequireDeliveryAddress) }
            return
        }
        if (state.isDelivery) {
            // Details are checked against a freshly read profile, and that profile is put into the
            // state so the screen can show it when asking for the missing details.
            val currentProfile = authRepository.getCurrentProfile()
            val deliveryDetailErrors = DeliveryDetails.errors(
                type = currentProfile?.deliveryAddressType,
                apartment = currentProfile?.deliveryApartment.orEmpty(),
                entrance = currentProfile?.deliveryEntrance.orEmpty(),
                floor = currentProfile?.deliveryFloor.orEmpty()
            )
            if (deliveryDetailErrors.isNotEmpty()) {
                updateContent { copy(deliveryProfile = currentProfile) }
                viewModelScope.launch {
                    _events.send(CartEvent.RequireDeliveryDetails)
                }
                return
            }
            if (state.deliveryUnavailable) {
                updateContent {
                    copy(
                        statusMessage = "К сожалению, доставка по этому адресу недоступна. Измените адрес или выберите самовывоз."
                    )
                }
                return
            }
            // Without a fresh quote the order is not sent; a refresh starts and the user has to
            // place the order again once the price is known.
            if (!state.deliveryQuoteFresh) {
                updateContent {
                    copy(
                        statusMessage = "Уточняем стоимость"
                    )
                }
                refreshDeliveryQuote()
                return
            }
        }
        // Scheduling is validated last; an ASAP order passes with a null time.
        val scheduledForIso = when (val validation = resolveScheduledForValidation(state)) {
            is ScheduleValidation.Error -> {
                updateContent { copy(statusMessage = validation.message) }
                return
            }
            is ScheduleValidation.Success -> validation.scheduledForIso
        }
        // The trimmed comment is saved before the request, so it is kept if the order fails.
        FoodCartStore.setComment(getApplication(), userId, storefrontId, comment)
        // The key is read from the store before the request, so it travels with the order and is
        // not taken from the state.
        val pendingOrderKey = FoodCartStore.getOrCreatePendingOrderKey(getApplication(), userId, storefrontId)
        updateContent { copy(isPlacingOrder = true, statusMessage = null) }
        viewModelScope.launch {
            runCheckoutSafely {
                placeOrderRequest(
                    lines = lines,
                    comment = comment,
                    state = state,
                    deliveryAddress = deliveryAddress,
                    scheduledForIso = scheduledForIso,
                    pendingOrderKey = pendingOrderKey
                )
            }.onSuccess { order ->
                FoodCartStore.clearCart(getApplication(), userId, storefrontId)
                updateContent {
                    copy(
                        isPlacingOrder = false,
                        lines = emptyList(),
                        comment = "",
                        bundleLines = emptyList(),
                        couponInput = "",
                        couponCode = null,
                        couponQuote = null,
                        couponError = null
                    )
                }
                _events.send(CartEvent.OrderPlaced(order.id))
            }.onFailure { error ->
                updateContent { copy(isPlacingOrder = false) }
                // Failures go to the screen as an event carrying the error, not as a status
                // message.
                _events.send(CartEvent.PlaceOrderError(error))
            }
        }
    }

    /**
     * Нижняя граница выбора времени — минимальный ETA витрины.
     */
    fun resolveMinEtaMinutes(): Int = currentContent()?.storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0

    /**
     * Negative ETAs count as 0 and the maximum is never below the minimum, so a minimum of 30 and
     * a maximum of 20 give 30.
     */
    private fun resolveMaxEtaMinutes(storefront: FoodStorefrontDto?): Int {
        val minEta = storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        val maxEta = storefront?.maxEtaMinutes?.coerceAtLeast(0) ?: 0
        return maxEta.coerceAtLeast(minEta)
    }

    /**
     * Truncated to the minute; used for the default schedule time and the ASAP reset.
     */
    private fun asapPlannedDateTime(storefront: FoodStorefrontDto?): LocalDateTime =
        LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMaxEtaMinutes(storefront).toLong())
            .withSecond(0)
            .withNano(0)

    /**
     * Rounds up to the next whole minute: at 12:07:30 with a 20-minute ETA the raw value is
     * 12:27:30 and the result is 12:28, while an exact 12:27:00 stays.
     */
    fun minScheduledDateTime(): LocalDateTime {
        val raw = LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMinEtaMinutes().toLong())
        val floored = raw
            .withSecond(0)
            .withNano(0)
        return if (floored.isBefore(raw)) floored.plusMinutes(1) else floored
    }

    /**
     * Shows only the time when the estimate falls today and adds day and month when it crosses
     * midnight, for example 23:50 plus 30 minutes.
     */
    fun formatAsapEtaLabel(): String {
        val storefront = currentContent()?.storefront
        val now = LocalDateTime.now(serviceCityZoneId)
            .withSecond(0)
            .withNano(0)
        val eta = now.plusMinutes(resolveMaxEtaMinutes(storefront).toLong())
        return if (eta.toLocalDate() == now.toLocalDate()) {
            eta.format(TIME_ONLY)
        } else {
            eta.format(DAY_TIME)
        }
    }

    /**
     * Fourteen consecutive days starting at the minimum date, which is tomorrow when the minimum
     * ETA crosses midnight.
     */
    fun buildScheduleDates(): List<LocalDate> {
        val minDate = minScheduledDateTime().toLocalDate()
        return (0 until DATE_PICKER_DAYS_RANGE).map { minDate.plusDays(it.toLong()) }
    }

    /**
     * Today and tomorrow get labels built from string resources around the formatted date; other
     * dates show the date alone.
     */
    fun formatDateOption(date: LocalDate): String {
        val app = getApplication<Application>()
        val today = LocalDate.now(serviceCityZoneId)
        val formatted = date.format(DATE_ONLY)
        return when (date) {
            today -> app.getString(R.string.food_customer_pick_date_today_with_date, formatted)
            today.plusDays(1) -> app.getString(R.string.food_customer_pick_date_tomorrow_with_date, formatted)
            else -> formatted
        }
    }

    /** Слоты кратны 5 минутам. */
    fun buildAvailableTimesForDate(date: LocalDate): List<LocalTime> {
        // On the minimum date slots start at the minimum time rounded up to a 5-minute step, so
        // 12:27 becomes 12:30 and the list runs to 23:55; other dates start at midnight.
        val minDateTime = minScheduledDateTime()
        val startTime = if (date == minDateTime.toLocalDate()) {
            minDateTime.toLocalTime().withSecond(0).withNano(0)
        } else {
            LocalTime.MIDNIGHT
        }
        var min = startTime.hour * 60 + startTime.minute
        val remainder = min % TIME_PICKER_MINUTE_STEP
        if (remainder != 0) {
            min += (TIME_PICKER_MINUTE_STEP - remainder)
        }
        val lastMinuteOfDay = 23 * 60 + 55
        // A minimum after 23:55, such as 23:57, leaves no slot that day and gives an empty list.
        if (min > lastMinuteOfDay) return emptyList()

        val times = mutableListOf<LocalTime>()
        var totalMin = min
        while (totalMin <= lastMinuteOfDay) {
            times += LocalTime.of(totalMin / 60, totalMin % 60)
            totalMin += TIME_PICKER_MINUTE_STEP
        }
        return times
    }

    /**
     * Distance is measured in seconds within one day with no wrap past midnight, so 23:58 is far
     * from 00:00; ties go to the earlier option in the list.
     */
    fun snapToNearestAvailableTime(options: List<LocalTime>, target: LocalTime): LocalTime =
        options.minByOrNull { kotlin.math.abs(it.toSecondOfDay() - target.toSecondOfDay()) }
            ?: options.first()

    /**
     * Snaps now plus the maximum ETA to the nearest offered slot.
     */
    fun etaSuggestedTime(options: List<LocalTime>): LocalTime {
        val storefront = currentContent()?.storefront
        val candidate = LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMaxEtaMinutes(storefront).toLong())
            .toLocalTime()
        return snapToNearestAvailableTime(options, candidate)
    }

    private fun resolveScheduledForValidation(state: FoodCustomerCartUiState.Content): ScheduleValidation {
        // An unscheduled order is valid with a null time, meaning as soon as possible.
        if (!state.isScheduled) return ScheduleValidation.Success(null)
        val app = getApplication<Application>()
        val date = state.scheduledDate ?: return ScheduleValidation.Error(
            app.getString(R.string.food_customer_schedule_required)
        )
        val time = state.scheduledTime ?: return ScheduleValidation.Error(
            app.getString(R.string.food_customer_schedule_required)
        )
        val candidate = LocalDateTime.of(date, time)
        // This check uses now plus the minimum ETA without rounding up, so a time allowed by
        // minScheduledDateTime still passes unless the minute boundary passes first.
        val minEta = state.storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        val minDateTime = LocalDateTime.now(serviceCityZoneId).plusMinutes(minEta.toLong())
        if (candidate.isBefore(minDateTime)) {
            return ScheduleValidation.Error(
                app.getString(R.string.food_customer_schedule_invalid_eta, minEta)
            )
        }
        if (!isWithinWorkingHours(state.storefront, candidate)) {
            return ScheduleValidation.Error(
                app.getString(R.string.food_customer_schedule_invalid_hours)
            )
        }
        // The local time is given the service city offset and sent as an ISO-8601 string with
        // offset.
        val zoned = candidate.atZone(serviceCityZoneId).toOffsetDateTime()
        return ScheduleValidation.Success(zoned.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    /**
     * The storefront day is matched by ISO day number, 1 for Monday through 7 for Sunday; a
     * missing day, a closed day or an unparseable time rejects the candidate.
     */
    private fun isWithinWorkingHours(storefront: FoodStorefrontDto?, candidate: LocalDateTime): Boolean {
        val workingHours = storefront?.workingHours ?: emptyList()
        // Без расписания витрина считается открытой всегда.
        if (workingHours.isEmpty()) return true
        val day = workingHours.firstOrNull { it.dayOfWeek == candidate.dayOfWeek.value }
            ?: return false
        if (day.isClosed) return false
        val open = day.openTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: return false
        val close = day.closeTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: return false
        val time = candidate.toLocalTime()
        // Opening time is inclusive and closing exclusive: with 10:00 to 22:00, 21:55 passes and
        // 22:00 fails.
        return !time.isBefore(open) && time.isBefore(close)
    }

    /**
     * Builds the same ISO string as the validation above but without any checks; it feeds the
     * delivery quote and is null when not scheduled.
     */
    private fun buildScheduledForIso(): String? {
        val state = currentContent() ?: return null
        if (!state.isScheduled) return null
        val date = state.scheduledDate ?: return null
        val time = state.scheduledTime ?: return null
        val dateTime = LocalDateTime.of(date, time)
        return dateTime.atZone(serviceCityZoneId).toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    /**
     * Either the ISO time to send, null for ASAP, or a message to show.
     */
    private sealed class ScheduleValidation {
        data class Success(val scheduledForIso: String?) : ScheduleValidation()
        data class Error(val message: String) : ScheduleValidation()
    }

    /**
     * lines are the bundles kept; the two flags choose the notice shown after load.
     */
    internal data class BundleValidationResult(
        val lines: List<FoodBundleCartLine>,
        val removedInvalidBundle: Boolean,
        val validationUnavailable: Boolean
    )

    /**
     * Falls back to the first allowed method, or to online_transfer when none are listed.
     */
    private fun FoodCustomerCartUiState.Content.normalizePayment(): FoodCustomerCartUiState.Content =
        if (paymentMethod in allowedPayments) this
        else copy(paymentMethod = allowedPayments.firstOrNull() ?: "online_transfer")

    /**
     * Does nothing unless the state is Content, so late callbacks after an error cannot bring back
     * content.
     */
    internal fun updateContent(transform: FoodCustomerCartUiState.Content.() -> FoodCustomerCartUiState.Content) {
        val current = currentContent() ?: return
        _uiState.value = current.transform()
    }

    /**
     * Each helper receives the view model itself and works through its internal members.
     */
    private fun loadStorefront() = StorefrontFetch(this).fetch()

    private fun loadProducts() = ProductsFetch(this).fetch()

    private fun validateBundles(lines: List<FoodBundleCartLine>) = BundleValidation(lines, this).validate()

    private suspend fun requestCouponQuote(code: String, lines: List<FoodOrderLineInput>, state: FoodCustomerCartUiState.Content) =
        ValidateCouponOnIo(this, code, lines, state).run()

    /**
     * requestId is passed on so the helper can tell its result apart from a newer refresh.
     */
    private suspend fun fetchDeliveryQuote(requestId: Int, goodsAmount: Int, lat: Double?, lng: Double?, door: Boolean, scheduledFor: String?) =
        RefreshDeliveryQuote(requestId, this, goodsAmount, lat, lng, door, scheduledFor).run()

    private suspend fun saveDeliveryDetailsRemote(
        point: ConfirmedPickerPoint?,
        currentProfile: UserProfile,
        deliveryApartment: String,
        deliveryEntrance: String,
        deliveryFloor: String,
        deliveryIntercom: String,
        deliveryComment: String,
        deliveryAddressType: String,
    ) = SaveDeliveryDetailsResult(this, point, currentProfile, deliveryApartment, deliveryEntrance, deliveryFloor, deliveryIntercom, deliveryComment, deliveryAddressType).run()

    private suspend fun placeOrderRequest(
        lines: List<FoodOrderLineInput>,
        comment: String?,
        state: FoodCustomerCartUiState.Content,
        deliveryAddress: String,
        scheduledForIso: String?,
        pendingOrderKey: String?,
    ) = PlaceOrderOnIo(this, lines, comment, state, deliveryAddress, scheduledForIso, pendingOrderKey).run()

    /**
     * A blank or invalid zone id from the profile falls back to a fixed default zone instead of
     * throwing.
     */
    private fun resolveServiceCityZone(): ZoneId {
        val profile = authRepository.getCurrentProfile()
        val zoneRaw = profile?.serviceCityTimezone?.trim().orEmpty()
        if (zoneRaw.isBlank()) return ZoneId.of("Europe/Moscow")
        return runCatching { ZoneId.of(zoneRaw) }.getOrElse { ZoneId.of("Europe/Moscow") }
    }

    /**
     * Returns null for Loading and Error, which most actions use as their early-exit check.
     */
    internal fun currentContent(): FoodCustomerCartUiState.Content? =
        _uiState.value as? FoodCustomerCartUiState.Content

    /**
     * Needed because the view model takes constructor arguments; it builds this class whatever
     * modelClass is requested.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val storefrontId: Int,
        private val storefrontTitle: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodCustomerCartViewModel(application, userId, storefrontId, storefrontTitle) as T
    }

    companion object {
        /**
         * HH:mm is used for same-day ASAP labels, dd.MM HH:mm when the estimate falls on another
         * day, and dd.MM.yyyy for date options.
         */
        private val TIME_ONLY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")
        private val DATE_ONLY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

        /** Число дней в пикере даты. */
        private const val DATE_PICKER_DAYS_RANGE = 14

        /** Шаг списка времени в минутах. */
        private const val TIME_PICKER_MINUTE_STEP = 5
    }
}
