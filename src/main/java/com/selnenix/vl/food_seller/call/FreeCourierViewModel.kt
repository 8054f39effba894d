/*
 * Backs a courier-call booking screen by keeping one immutable FreeCourierUiState in Compose
 * state, replacing it with an edited copy on each user action, and sending one-off toasts, share
 * sheets and dismissal through a buffered channel exposed as a Flow. Network and geocoding work
 * runs on plain threads, and results that change state are posted back to the main looper before
 * uiState or the channel is touched. Three counters, recipientVersion, zoneRequestVersion and
 * addressVersion, are bumped when a request starts or its inputs change, and a response whose
 * captured value no longer matches is dropped. init must run first so loadContext has the ids.
 * Most address, coordinate, courier-type and time changes end in refreshZoneQuote, and a
 * submission goes through validateForSubmit, a confirm dialog and then submitCall.
 */
package com.selnenix.vl.food_seller.call

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.location.Geocoder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerApiHttpException
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.isRefined
import com.selnenix.vl.addresspicker.matches
import com.selnenix.vl.addresspicker.readReverseAddress
import com.selnenix.vl.addresspicker.usableAddressText
import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.json.JSONObject
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The Application is used for the clipboard service, for the platform Geocoder and to build the
 * auth repository that signs requests before the context is fetched.
 */
class FreeCourierViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built on first use, which happens in loadContext before the context request.
     */
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    /**
     * Background threads never write uiState themselves; they post closures through this handler,
     * so state changes and event sends run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Zero until init sets it; markShareSent treats any value of zero or less as unset and does
     * nothing.
     */
    private var userId: Int = 0
    private var organizationId: Int = 0
    /**
     * Organization whose context was last loaded successfully. loadContext compares it with
     * organizationId to decide whether the energy-drink choice survives a reload, and updates it
     * only after the new state is written.
     */
    private var contextOrganizationId: Int = 0
    /**
     * Generation counter for recipient data. Phone edits, each lookup and a clipboard parse that
     * brings a different phone all bump it, and lookup and parse responses captured under an older
     * value are ignored.
     */
    private var recipientVersion: Int = 0
    /**
     * Generation counter for price quotes. It is bumped by every refreshZoneQuote call and by
     * phone edits, and only the response whose captured value still matches is applied.
     */
    @Volatile
    private var zoneRequestVersion: Int = 0
    /** Monotonic id for exact-address reverse geocode (drop stale responses). */
    private var addressVersion: Int = 0

    /**
     * With BUFFERED capacity, trySend never suspends. Events wait here until the screen collects
     * them, and if the buffer is full the send fails and that event is lost.
     */
    private val _events = Channel<FreeCourierEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to a single collector, so a toast is shown once even if the
     * flow is collected again after a configuration change.
     */
    val events: Flow<FreeCourierEvent> = _events.receiveAsFlow()

    /**
     * Every change replaces the whole state object with a copy, which is what makes Compose
     * recompose; the setter is private so only this view model writes it.
     */
    var uiState by mutableStateOf(FreeCourierUiState())
        private set

    /**
     * Skips reloading only when both ids match the ones already stored and no context load is in
     * progress. If isContextLoading is still true, the same ids trigger loadContext again.
     */
    fun init(userId: Int, organizationId: Int) {
        if (this.userId == userId &&
            this.organizationId == organizationId &&
            !uiState.isContextLoading
        ) return
        this.userId = userId
        this.organizationId = organizationId
        // Ids are stored before the load because loadContext and every later request read them
        // from the fields.
        loadContext()
    }

    /**
     * Turn lat/lng into the address string shown in the field.
     * Keeps an already usable address — only fills empty or placeholder text.
     */
    private fun resolveExactAddress(lat: Double, lng: Double) {
        // Pre-increment claims a new generation. Any later map pick bumps addressVersion as well,
        // which makes this response stale.
        val version = ++addressVersion
        // Captured so that a reply arriving after the recipient phone changed is thrown away.
        val expectedPhone = uiState.phone
        // The HTTP call blocks, so it runs off the main thread and hands its result back through
        // mainHandler.
        thread {
            val exactAddress = runCatching {
                val connection = (URL(
                    "https://backend.example/api/map/reverse-geocode?lat=$lat&lng=$lng"
                ).openConnection() as HttpURLConnection).apply {
                    // Caps the wait at about five seconds to connect and six to read, so a hung
                    // geocoder ends in the placeholder text rather than an open-ended busy thread.
                    connectTimeout = 5_000
                    readTimeout = 6_000
                }
                try {
                    // Any non-200 status gives null, and the resolver then falls back to the
                    // existing or placeholder text.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                    else {
                        // use closes the reader after the whole body is read. JSON parsing and
                        // extraction of the address are left to readReverseAddress.
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        readReverseAddress(JSONObject(body))
                    }
                } finally {
                    // The connection is released even when parsing throws. runCatching then turns
                    // the exception into a null result.
                    connection.disconnect()
                }
            }.getOrNull()
            mainHandler.post {
                // Four checks must all pass: same address generation, same phone, and the same
                // latitude and longitude that were sent. Otherwise the user has moved on and the
                // reply is dropped.
                if (
                    version != addressVersion ||
                    uiState.phone != expectedPhone ||
                    uiState.deliveryLat != lat ||
                    uiState.deliveryLng != lng
                ) return@post
                // A real address already in the field wins over the geocoder. Only text that
                // usableAddressText accepts and that is not the placeholder counts as real.
                val current = usableAddressText(uiState.address)?.takeIf { it != "Точка на карте" }
                // Fallback order: current text, then the reverse-geocoded text, then the
                // placeholder. For example, a blank field with a null reply ends as the
                // placeholder.
                val resolved = current
                    ?: usableAddressText(exactAddress)
                    ?: "Точка на карте"
                // The snapshot is rebuilt from the resolved text so that later typing is measured
                // against what was shown here.
                uiState = uiState.copy(
                    address = resolved,
                    coordinateAddressSnapshot = coordinateAddressSnapshot(resolved, lat, lng),
                    addressEditedAfterCoordinates = false,
                )
            }
        }
    }

    /**
     * Public entry for a manual retry after a failed or stale quote; it runs the same request path
     * as automatic refreshes.
     */
    fun retryZoneQuote() {
        refreshZoneQuote()
    }

    /**
     * Returns a copy that drops everything tied to the previous recipient's destination. This
     * covers the address text and delivery details, the coordinates and snapshot, map
     * confirmation, the selected zone and the quote prices. Phone and name are not touched, and
     * the detail validation counter goes back to 0.
     */
    private fun clearRecipientAddress(state: FreeCourierUiState): FreeCourierUiState = state.copy(
        mapConfirmed = false,
        address = "",
        deliveryAddressType = "apartment",
        detailsValidationAttempt = 0,
        deliveryApartment = "",
        deliveryEntrance = "",
        deliveryFloor = "",
        deliveryIntercom = "",
        deliveryComment = "",
        deliveryLat = null,
        deliveryLng = null,
        coordinateAddressSnapshot = "",
        addressEditedAfterCoordinates = false,
        selectedZoneId = null,
        zonePriceMap = emptyMap(),
        zoneBasePriceTokens = null,
        zoneResolution = null,
    )

    /**
     * Fetches the organization's call settings and rebuilds the form defaults from them.
     * Recipient, address and zone data already in uiState stay unless a field below overwrites it.
     */
    fun loadContext() {
        // Clearing contextError here lets a retry hide the previous error while the request runs.
        uiState = uiState.copy(isContextLoading = true, contextError = null)
        thread {
            val result = runCatching {
                // Auth is synced first and inside the same runCatching, so an auth failure reports
                // through the same error path as a fetch failure.
                FoodSellerApi.syncSignedAuth(authRepository)
                FoodSellerApi.fetchFreeCourierCallContext(organizationId, userId)
            }
            mainHandler.post {
                // Runs on the main looper, so it can read the current uiState and merge the server
                // settings into it.
                result.onSuccess { context ->
                    val minLead = resolveFreeCourierMinLeadWithBuffer(context.minLeadMinutes)
                    // minLead is the server minimum after resolveFreeCourierMinLeadWithBuffer
                    // adjusts it. That adjusted value is both stored and used for the earliest
                    // booking time.
                    val leadMinutes = minLead
                    // Converts minutes to seconds and clamps negatives to zero. For example, 30
                    // gives now plus 1800 s, and -5 gives now.
                    val minimumBooking = Instant.now().plusSeconds((leadMinutes * 60L).coerceAtLeast(0L))
                    // Booking times are interpreted in the service city's time zone rather than
                    // the device's.
                    val zone = FoodDateTime.resolveZoneId(context.serviceCityTimezone)
                    // Moves the earliest allowed moment into the pickup working hours, and the
                    // result becomes the default selected time.
                    val selected = snapInstantIntoPickupWindow(
                        minimumBooking,
                        zone,
                        context.pickupWorkingHours,
                    )
                    // The energy-drink choice is kept only if it was already on, the new context
                    // allows it, and the previous successful load was for this same organization.
                    // Switching organizations therefore resets it.
                    uiState = uiState.copy(
                        isContextLoading = false,
                        contextError = null,
                        freeCallExactAddressRequired = context.freeCallExactAddressRequired,
                        freeCallAddressAutofillEnabled = context.freeCallAddressAutofillEnabled,
                        freeCallManualZoneSelectionDisabled = context.freeCallManualZoneSelectionDisabled,
                        pickupPointTitle = context.pickupPointTitle,
                        pickupPointAddress = context.pickupPointAddress,
                        pickupPointLat = context.pickupPointLat,
                        pickupPointLng = context.pickupPointLng,
                        pickupPointServiceCityId = context.pickupPointServiceCityId,
                        organizationTokens = context.organizationTokens,
                        serviceCityTimezone = context.serviceCityTimezone,
                        minLeadMinutes = minLead,
                        pickupWorkingHours = context.pickupWorkingHours,
                        pickupWorkingHoursLabel = context.pickupWorkingHoursLabel,
                        courierWaitFreeMinutes = context.courierWaitFreeMinutes,
                        courierWaitPaidEnabled = context.courierWaitPaidEnabled,
                        courierWaitPaidTokensPerMinute = context.courierWaitPaidTokensPerMinute,
                        currentBasePriceTokens = context.currentBasePriceTokens,
                        doorDeliveryAvailable = context.doorDeliveryAvailable,
                        doorDeliverySurchargeTokens = context.doorDeliverySurchargeTokens,
                        customerPaymentCollectionAvailable = context.customerPaymentCollectionAvailable,
                        energyDrinks18PlusAvailable = context.energyDrinks18PlusAvailable,
                        containsEnergyDrinks18Plus =
                            uiState.containsEnergyDrinks18Plus &&
                                context.energyDrinks18PlusAvailable &&
                                contextOrganizationId == organizationId,
                        zones = context.zones,
                        courierLoadEnabled = context.courierLoad.enabled,
                        courierLoadFoot = context.courierLoad.foot,
                        courierLoadBike = context.courierLoad.bicycle,
                        courierLoadCar = context.courierLoad.car,
                        clipboardParserEnabled =
                            context.clipboardParserEnabled &&
                                !context.clipboardParserCode.isNullOrBlank(),
                        selectedInstant = selected,
                        selectedZoneId = if (context.freeCallManualZoneSelectionDisabled) {
                            // With manual zone selection disabled, the zone is left unset for the
                            // quote to resolve from coordinates.
                            null
                        } else {
                            // Otherwise the first zone is preselected, and it is null when the
                            // list is empty.
                            context.zones.firstOrNull()?.id
                        },
                    )
                    // Updated after the copy above, so the copy compared against the previous
                    // organization.
                    contextOrganizationId = organizationId
                    // Prices depend on the new zones, time and settings. refreshZoneQuote returns
                    // at once if the zone list is empty.
                    refreshZoneQuote()
                }
                // A 4xx response with a non-blank body shows that body. Other failures use the
                // exception message, then a fixed default. For example, a 422 with an empty body
                // falls through to error.message.
                result.onFailure { error ->
                    val message = (error as? FoodSellerApiHttpException)
                        ?.takeIf { it.code in 400..499 }
                        ?.responseBody
                        ?.takeIf { it.isNotBlank() }
                        ?: error.message
                        ?: "Ошибка загрузки"
                    // On failure, energy drinks are forced off so that a stale availability flag
                    // cannot reach submitCall.
                    uiState = uiState.copy(
                        isContextLoading = false,
                        contextError = message,
                        energyDrinks18PlusAvailable = false,
                        containsEnergyDrinks18Plus = false,
                    )
                }
            }
        }
    }

    /**
     * A new phone means a different recipient, so both counters are bumped. Pending lookup,
     * clipboard-parse and quote responses are then ignored, and their busy flags are cleared here
     * because those responses will never arrive.
     */
    fun onPhoneChange(v: String) {
        recipientVersion += 1
        zoneRequestVersion += 1
        // The address is wiped through clearRecipientAddress but no new quote is requested.
        // recipientChecked goes back to false until lookupRecipient or parseClipboard runs again.
        uiState = clearRecipientAddress(uiState).copy(
            phone = v,
            isLookupBusy = false,
            isClipboardBusy = false,
            isZoneQuoteLoading = false,
            recipientChecked = false,
            phoneError = null,
        )
    }

    fun onNameChange(v: String) {
        uiState = uiState.copy(name = v, nameError = null)
    }
    fun onCommentChange(v: String) {
        uiState = uiState.copy(comment = v)
    }
    /**
     * Stores whatever DeliveryDetails.addressType returns for the raw input rather than the input
     * itself.
     */
    fun onDeliveryAddressTypeChange(v: String) {
        uiState = uiState.copy(deliveryAddressType = DeliveryDetails.addressType(v))
    }
    /**
     * Delivery detail fields are cut to fixed lengths: 32 characters for apartment, entrance and
     * floor, 64 for intercom and 500 for the comment.
     */
    fun onDeliveryApartmentChange(v: String) {
        uiState = uiState.copy(deliveryApartment = v.take(32))
    }
    fun onDeliveryEntranceChange(v: String) {
        uiState = uiState.copy(deliveryEntrance = v.take(32))
    }
    fun onDeliveryFloorChange(v: String) {
        uiState = uiState.copy(deliveryFloor = v.take(32))
    }
    fun onDeliveryIntercomChange(v: String) {
        uiState = uiState.copy(deliveryIntercom = v.take(64))
    }
    fun onDeliveryCommentChange(v: String) {
        uiState = uiState.copy(deliveryComment = v.take(500))
    }
    fun onCustomerPaymentMethodChanged(method: String) {
        // Trims and lowercases the method and keeps only the three known values; anything else
        // becomes paid. For example, " Cash " is stored as cash, and "card" becomes paid.
        val normalized = when (method.trim().lowercase()) {
            "paid", "terminal", "cash" -> method.trim().lowercase()
            else -> "paid"
        }
        uiState = uiState.copy(
            customerPaymentMethod = normalized,
            customerPaymentAmount = if (normalized == "paid") {
                ""
            } else {
                uiState.customerPaymentAmount
            },
            customerPaymentAmountError = null,
        )
    }

    fun onCustomerPaymentAmountChanged(value: String) {
        // Keeps digits and both decimal separators, then caps at 12 characters. For example, "1
        // 234,50 rub" becomes "1234,50". The amount is checked as a number only in
        // validateForSubmit.
        val normalized = value
            .filter { it.isDigit() || it == ',' || it == '.' }
            .take(12)
        uiState = uiState.copy(customerPaymentAmount = normalized, customerPaymentAmountError = null)
    }

    fun onDeliveryToDoorChanged(enabled: Boolean) {
        // The toggle cannot turn on when the context says door delivery is unavailable.
        uiState = uiState.copy(
            deliveryToDoor = enabled && uiState.doorDeliveryAvailable,
        )
        // The door option is sent with the quote request, so prices are fetched again.
        refreshZoneQuote()
    }

    /**
     * Stays off unless the context allows energy drinks, whatever the caller passes.
     */
    fun onEnergyDrinks18PlusChanged(enabled: Boolean) {
        uiState = uiState.copy(
            containsEnergyDrinks18Plus = enabled && uiState.energyDrinks18PlusAvailable,
        )
    }
    fun onAddressChange(v: String) {
        // When an exact address is required, typed text is ignored; the address then comes only
        // from map picks, pasted coordinates and reverse geocoding.
        if (uiState.freeCallExactAddressRequired) return
        uiState = updateAddressPreservingCoordinates(v)
    }
    /**
     * Same path as onAddressChange, kept as a separate entry point for manual edits.
     */
    fun onManualAddressEdited(address: String) {
        if (uiState.freeCallExactAddressRequired) return
        uiState = updateAddressPreservingCoordinates(address)
    }

    fun onMapAddressSelected(
        address: String,
        lat: Double?,
        lng: Double?,
        selection: ConfirmedPickerPoint? = null,
    ) {
        // Missing, NaN or infinite coordinates reject the whole pick, leaving address and
        // coordinates as they were.
        if (lat == null || lng == null || lat.isNaN() || lng.isNaN() || lat.isInfinite() || lng.isInfinite()) return
        // Invalidates any pending reverse geocode, because its reply would describe the old point.
        addressVersion += 1
        // Bare coordinates and "point (lat, lng)" texts are not addresses.
        val nextAddress = usableAddressText(address)
            ?.takeIf { !Regex("""[\d., +−-]+""").matches(it) && !it.startsWith("Точка на карте (") }
            ?: "Точка на карте"
        // The regex matches text made only of digits, dots, commas, spaces, plus and minus signs.
        // For example, "55.75, 37.62" becomes the placeholder, while "Main St 5" is kept.
        uiState = uiState.copy(
            address = nextAddress,
            deliveryLat = lat,
            deliveryLng = lng,
            coordinateAddressSnapshot = coordinateAddressSnapshot(nextAddress, lat, lng),
            addressEditedAfterCoordinates = false,
            mapConfirmed = selection != null &&
                selection.confirmedByUser &&
                selection.matches(nextAddress, lat, lng) &&
                selection.isRefined(),
            mapSelection = selection?.takeIf { it.matches(nextAddress, lat, lng) },
            addressError = null,
        )
        // The quote is refreshed before any reverse geocoding because price depends only on the
        // coordinates, not on the address text.
        refreshZoneQuote()
        // Reverse geocoding runs only when an exact address is required and the picker gave no
        // usable text.
        if (uiState.freeCallExactAddressRequired && nextAddress == "Точка на карте") {
            resolveExactAddress(lat, lng)
        }
    }

    /**
     * Accepts the current text as matching the coordinates. It does nothing when no point is set.
     */
    fun confirmCoordinatesForAddress() {
        if (uiState.deliveryLat == null || uiState.deliveryLng == null) return
        val confirmed = usableAddressText(uiState.address) ?: "Точка на карте"
        // Setting the snapshot to the current text clears the edited-after-coordinates error that
        // validateForSubmit would otherwise raise.
        uiState = uiState.copy(
            address = confirmed,
            coordinateAddressSnapshot = confirmed,
            addressEditedAfterCoordinates = false,
            addressError = null,
        )
    }

    /**
     * Leaves the address text in place but drops the point, so the quote is requested again
     * without coordinates.
     */
    fun clearDeliveryCoordinates() {
        uiState = uiState.copy(
            deliveryLat = null,
            deliveryLng = null,
            coordinateAddressSnapshot = "",
            addressEditedAfterCoordinates = false,
            addressError = null,
        )
        refreshZoneQuote()
    }

    fun onZoneSelected(zoneId: Int) {
        // In automatic zone mode the zone comes from the quote, so manual picks are ignored.
        if (uiState.automaticZone) return
        uiState = uiState.copy(
            selectedZoneId = zoneId,
            zoneError = null,
        )
    }
    /**
     * Courier type is part of the quote request, so prices are fetched again.
     */
    fun onCourierTypeChanged(type: String) {
        uiState = uiState.copy(
            courierType = type,
        )
        refreshZoneQuote()
    }
    /**
     * The scheduled time is sent with the quote as a server ISO string, so a new quote is needed.
     */
    fun onScheduledInstantChanged(instant: Instant) {
        uiState = uiState.copy(selectedInstant = instant)
        refreshZoneQuote()
    }

    /**
     * Public wrapper so the screen can update the clipboard hint without starting a lookup.
     */
    fun refreshClipboardIndicator(clipboardText: String) {
        applyClipboardIndicator(clipboardText)
    }

    private fun applyClipboardIndicator(clipboardText: String) {
        val text = clipboardText.trim()
        // Blank text leaves the indicator unchanged. Any other text sets clipboardChecked
        // whatever its kind.
        if (text.isBlank()) return
        // Only the indicator changes here; nothing is parsed or sent to the server.
        uiState = uiState.copy(
            clipboardChecked = true,
            clipboardCoordKind = classifyClipboard(text),
        )
    }

    /**
     * Removes pasted coordinates from the system clipboard after they are used. Any failure,
     * including a missing service, is swallowed by runCatching.
     */
    private fun clearClipboard() {
        runCatching {
            val cm = getApplication<Application>()
                .getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // clearPrimaryClip exists only from API 28 (Android P); older versions overwrite the
            // clip with empty plain text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm?.clearPrimaryClip()
            } else {
                cm?.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }

    fun lookupRecipient(clipboardText: String? = null) {
        // Passing clipboard text also refreshes the clipboard hint before the lookup starts.
        if (clipboardText != null) {
            applyClipboardIndicator(clipboardText)
        }
        val phone = uiState.phone.trim()
        // A blank phone sets a field error and sends no request.
        if (phone.isBlank()) {
            uiState = uiState.copy(phoneError = "Введите телефон получателя")
            return
        }
        // This lookup's generation. onPhoneChange, a later lookup, or a clipboard parse with a new
        // phone all make it stale.
        val version = ++recipientVersion
        uiState = uiState.copy(
            isLookupBusy = true,
        )
        // Finds or creates the recipient on the server by phone, off the main thread.
        thread {
            val result = runCatching {
                FoodSellerApi.findOrCreateCourierRecipientByPhone(
                    organizationId,
                    userId,
                    phone,
                )
            }
            mainHandler.post {
                // Dropped if a newer generation started or the trimmed phone differs from the one
                // sent. In that case isLookupBusy is left to whoever bumped the counter.
                if (version != recipientVersion || uiState.phone.trim() != phone) return@post
                uiState = uiState.copy(
                    isLookupBusy = false,
                )
                // With autofill disabled, the address is wiped on every response, including
                // failures, so no previous recipient's address survives.
                if (!uiState.freeCallAddressAutofillEnabled) {
                    uiState = clearRecipientAddress(uiState)
                }
                result.onSuccess { rec ->
                    val phoneChanged =
                        uiState.lastLookupPhone.isNotBlank() &&
                            uiState.lastLookupPhone != phone
                    // nextState collects changes locally, so only one copy is written to uiState
                    // at the end.
                    var nextState = uiState
                    if (rec.found) {
                        // phoneChanged is true only when a previous lookup phone exists and
                        // differs. For example, the first lookup has an empty lastLookupPhone, so
                        // it fills the name only if the field is blank.
                        if (phoneChanged || nextState.name.isBlank()) {
                            nextState = nextState.copy(name = rec.name, lastAutofilledName = rec.name)
                        }
                        // A new phone replaces the address even when the record's address is
                        // blank. For the same phone, the stored address only fills an empty field.
                        if (nextState.freeCallAddressAutofillEnabled) {
                            val nextAddress = rec.deliveryAddress?.trim().orEmpty()
                            if (
                                phoneChanged ||
                                (nextState.address.isBlank() && nextAddress.isNotBlank())
                            ) {
                                // lastAutofilledAddress remembers what was filled in, so a later
                                // failed lookup for another phone can tell filled text from typed
                                // text.
                                nextState = nextState.copy(
                                    address = nextAddress,
                                    deliveryAddressType = rec.deliveryAddressType,
                                    deliveryApartment = rec.deliveryApartment.orEmpty(),
                                    deliveryEntrance = rec.deliveryEntrance.orEmpty(),
                                    deliveryFloor = rec.deliveryFloor.orEmpty(),
                                    deliveryIntercom = rec.deliveryIntercom.orEmpty(),
                                    deliveryComment = rec.deliveryComment.orEmpty(),
                                    deliveryLat = rec.deliveryLat,
                                    deliveryLng = rec.deliveryLng,
                                    coordinateAddressSnapshot = coordinateAddressSnapshot(
                                        nextAddress,
                                        rec.deliveryLat,
                                        rec.deliveryLng,
                                    ),
                                    addressEditedAfterCoordinates = false,
                                    lastAutofilledAddress = nextAddress,
                                )
                            }
                        }
                        nextState = nextState.copy(
                            lastLookupPhone = phone,
                        )
                    } else {
                        // When the new phone has no record, name and address are cleared only if
                        // they still equal the filled-in values, so text the user typed survives.
                        if (phoneChanged) {
                            if (nextState.name == nextState.lastAutofilledName) {
                                nextState = nextState.copy(name = "")
                            }
                            if (nextState.address == nextState.lastAutofilledAddress) {
                                nextState = nextState.copy(
                                    address = "",
                                    deliveryApartment = "",
                                    deliveryEntrance = "",
                                    deliveryFloor = "",
                                    deliveryIntercom = "",
                                    deliveryComment = "",
                                    deliveryLat = null,
                                    deliveryLng = null,
                                    coordinateAddressSnapshot = "",
                                    addressEditedAfterCoordinates = false,
                                )
                            }
                        }
                        // The autofill markers are reset and the phone is recorded as the last one
                        // looked up, whether or not anything was cleared.
                        nextState = nextState.copy(
                            lastAutofilledName = "",
                            lastAutofilledAddress = "",
                            lastLookupPhone = phone,
                        )
                    }
                    // The recipient's stored zone is used only when autofill is on and manual zone
                    // selection is allowed.
                    val recipientZoneId = rec.deliveryZoneId?.takeIf {
                        uiState.freeCallAddressAutofillEnabled && !uiState.freeCallManualZoneSelectionDisabled
                    }
                    val zoneAvailable = recipientZoneId != null &&
                        nextState.zones.any { it.id == recipientZoneId }
                    // A stored zone missing from this point's list keeps the current selection.
                    // For example, stored zone 7 with zones [3, 5] leaves selectedZoneId as is and
                    // sets the error below.
                    val zoneId = if (zoneAvailable) recipientZoneId else nextState.selectedZoneId
                    // The error names the zone by title, or by id when the title is null.
                    val zoneError = if (recipientZoneId != null && !zoneAvailable) {
                        "Зона «${rec.deliveryZoneTitle ?: recipientZoneId}» не подключена вашей точке. " +
                            "Выберите другой адрес или обратитесь к администратору."
                    } else {
                        null
                    }
                    // Map confirmation is reset because the address or recipient may have changed
                    // under it.
                    uiState = nextState.copy(
                        mapConfirmed = false,
                        selectedZoneId = zoneId,
                        recipientChecked = true,
                        zoneError = zoneError,
                    )
                    // The address or zone may have changed, so prices are fetched again before the
                    // toast is sent.
                    refreshZoneQuote()
                    _events.trySend(
                        FreeCourierEvent.ShowToast(
                            if (rec.found) "Получатель найден, данные подставлены"
                            else "Получатель не найден, заполните данные вручную",
                        ),
                    )
                }.onFailure { e ->
                    _events.trySend(FreeCourierEvent.ShowToast(e.message ?: "Ошибка сети"))
                }
            }
        }
    }

    fun parseClipboard(clipboardText: String) {
        // Blank text only shows a toast; no request and no busy flag.
        if (clipboardText.isBlank()) {
            _events.trySend(FreeCourierEvent.ShowToast("Буфер обмена пустой"))
            return
        }
        // Captured without incrementing, so any phone edit or lookup started while parsing makes
        // this result stale.
        val version = recipientVersion
        uiState = uiState.copy(isClipboardBusy = true)
        thread {
            val result = runCatching {
                FoodSellerApi.parseFreeCourierClipboard(
                    organizationId,
                    userId,
                    clipboardText,
                )
            }
            mainHandler.post {
                // A stale result leaves isClipboardBusy as it is; onPhoneChange already cleared
                // it.
                if (version != recipientVersion) return@post
                uiState = uiState.copy(isClipboardBusy = false)
                result.onSuccess { parsed ->
                    var nextState = uiState
                    val parsedPhone = parsed.recipientPhone?.trim().orEmpty()
                    // A different parsed phone starts a new recipient generation and wipes the old
                    // destination, much like onPhoneChange but within the same state update.
                    if (parsedPhone.isNotBlank() && parsedPhone != nextState.phone) {
                        recipientVersion += 1
                        nextState = clearRecipientAddress(nextState).copy(phone = parsedPhone, isLookupBusy = false)
                    }
                    val parsedName = parsed.recipientName?.trim().orEmpty()
                    if (parsedName.isNotBlank()) {
                        nextState = nextState.copy(name = parsedName, lastAutofilledName = parsedName)
                    }
                    val parsedAddress = parsed.deliveryAddress?.trim().orEmpty()
                    // Parsed text never replaces the address when an exact address is required.
                    // When it is used, the coordinates are dropped because the text carries no
                    // point.
                    if (parsedAddress.isNotBlank() && !nextState.freeCallExactAddressRequired) {
                        nextState = nextState.copy(
                            address = parsedAddress,
                            deliveryLat = null,
                            deliveryLng = null,
                            coordinateAddressSnapshot = "",
                            addressEditedAfterCoordinates = false,
                            lastAutofilledAddress = parsedAddress,
                        )
                    }
                    // composeClipboardComment combines the customer and order comments. The order
                    // comment is added according to appendParsedOrderToComment.
                    val propagatedComment = composeClipboardComment(
                        parsed.customerComment,
                        parsed.orderComment,
                        parsed.appendParsedOrderToComment,
                    )
                    // The order comment is replaced only when there is something to put in it.
                    if (!propagatedComment.isNullOrBlank()) {
                        nextState = nextState.copy(comment = propagatedComment)
                    }
                    // An unparseable time is ignored and the current selection stays.
                    val parsedScheduledAt = parsed.scheduledForIso?.let {
                        runCatching { Instant.parse(it) }.getOrNull()
                    }
                    if (parsedScheduledAt != null) {
                        nextState = nextState.copy(selectedInstant = parsedScheduledAt)
                    }
                    // The server's recipient match only fills fields that are still blank after
                    // parsing, so parsed values win.
                    parsed.recipientLookup?.takeIf { it.found }?.let { recipient ->
                        if (nextState.phone.isBlank()) {
                            nextState = nextState.copy(phone = recipient.phone)
                        }
                        if (nextState.name.isBlank()) {
                            nextState = nextState.copy(
                                name = recipient.name,
                            )
                        }
                        // The stored address is used only with autofill on, an empty address field
                        // and a non-blank stored address.
                        if (nextState.freeCallAddressAutofillEnabled && nextState.address.isBlank()) {
                            val recipientAddress = recipient.deliveryAddress
                            if (!recipientAddress.isNullOrBlank()) {
                                nextState = nextState.copy(
                                    address = recipientAddress,
                                    deliveryAddressType = recipient.deliveryAddressType,
                                    deliveryApartment = recipient.deliveryApartment.orEmpty(),
                                    deliveryEntrance = recipient.deliveryEntrance.orEmpty(),
                                    deliveryFloor = recipient.deliveryFloor.orEmpty(),
                                    deliveryIntercom = recipient.deliveryIntercom.orEmpty(),
                                    deliveryComment = recipient.deliveryComment.orEmpty(),
                                    deliveryLat = recipient.deliveryLat,
                                    deliveryLng = recipient.deliveryLng,
                                    coordinateAddressSnapshot = coordinateAddressSnapshot(
                                        recipientAddress,
                                        recipient.deliveryLat,
                                        recipient.deliveryLng,
                                    ),
                                    addressEditedAfterCoordinates = false,
                                )
                            }
                        }
                    }
                    // lastLookupPhone is set to the final phone, so the next lookupRecipient for
                    // that phone does not count as a phone change.
                    uiState = nextState.copy(
                        mapConfirmed = false,
                        recipientChecked = true,
                        lastLookupPhone = nextState.phone,
                    )
                    refreshZoneQuote()
                    val parserWarnings = parsed.parserWarnings
                        .filter { it.isNotBlank() }
                    // Status comparison ignores case and surrounding spaces.
                    val parserStatus = parsed.parserStatus.trim().lowercase()
                    // Failure text wins over warnings, and non-blank warnings are joined with ";
                    // ". For example, status "Failed" with two warnings shows only the failure
                    // text.
                    val message = when {
                        parserStatus == "failed" -> "Не удалось разобрать текст из буфера"
                        parserWarnings.isNotEmpty() -> parserWarnings.joinToString("; ")
                        else -> "Данные из буфера подставлены"
                    }
                    _events.trySend(FreeCourierEvent.ShowToast(message))
                }.onFailure { e ->
                    _events.trySend(FreeCourierEvent.ShowToast(e.message ?: "Ошибка сети"))
                }
            }
        }
    }

    /**
     * Puts coordinates taken from the clipboard on the delivery point. The server resolves the
     * text first, and local parsing is the fallback.
     */
    fun pasteDeliveryCoordinatesFromClipboard(clipboardText: String) {
        val text = clipboardText.trim()
        // The classification is stored even when no coordinates are found, so the hint reflects
        // this paste.
        val kind = classifyClipboard(text)
        uiState = uiState.copy(
            clipboardChecked = true,
            clipboardCoordKind = kind,
        )
        // Text without recognisable coordinates gets a toast and no request.
        if (kind == ClipboardCoordKind.NONE) {
            _events.trySend(FreeCourierEvent.ShowToast("В буфере нет координат доставки"))
            return
        }
        // Any address text next to the coordinates is pulled out before the request and is
        // preferred over the server's address.
        val parsedAddress = extractAddressText(text)
        // The result is not checked against a version, so it applies even if the user moved the
        // point meanwhile.
        uiState = uiState.copy(isResolvingCoords = true)
        thread {
            val resolved = runCatching {
                FoodSellerApi.resolveFreeCourierMapLink(
                    organizationId,
                    userId,
                    text,
                )
            }
            mainHandler.post {
                uiState = uiState.copy(isResolvingCoords = false)
                resolved.onSuccess { data ->
                    val lat = data.lat
                    val lng = data.lng
                    // A match needs found plus both coordinates. For example, found with a null
                    // lng falls through to local parsing.
                    if (data.found && lat != null && lng != null) {
                        applyResolvedCoordinates(
                            lat = lat,
                            lng = lng,
                            addressText = parsedAddress.ifBlank { data.address?.trim().orEmpty() },
                        )
                    } else {
                        // Used when the server finds nothing, and also when the request throws
                        // (see onFailure below).
                        val local = parseLocalCoords(text)
                        if (local != null) {
                            applyResolvedCoordinates(
                                lat = local.lat,
                                lng = local.lng,
                                addressText = parsedAddress,
                            )
                        } else {
                            _events.trySend(FreeCourierEvent.ShowToast("Не удалось получить координаты"))
                        }
                    }
                }.onFailure { error ->
                    val local = parseLocalCoords(text)
                    // Network errors are shown only when local parsing also fails.
                    if (local != null) {
                        applyResolvedCoordinates(
                            lat = local.lat,
                            lng = local.lng,
                            addressText = parsedAddress,
                        )
                    } else {
                        _events.trySend(FreeCourierEvent.ShowToast(error.message ?: "Ошибка сети"))
                    }
                }
            }
        }
    }

    /**
     * Applies coordinates that came from the clipboard, clears the clipboard, requests a quote,
     * then fills the address text in one of three ways.
     */
    private fun applyResolvedCoordinates(
        lat: Double,
        lng: Double,
        addressText: String? = null,
    ) {
        val parsedAddress = addressText?.trim().orEmpty()
        // An exact-address requirement forces the placeholder, to be replaced by the reverse
        // geocoder. Otherwise parsed text wins, and without it the current text is kept.
        val nextAddress = when {
            uiState.freeCallExactAddressRequired -> "Точка на карте"
            parsedAddress.isNotBlank() -> parsedAddress
            else -> uiState.address
        }
        // Both the hint and mapConfirmed are reset, because the pasted point has not been
        // confirmed on the map.
        uiState = uiState.copy(
            mapConfirmed = false,
            address = nextAddress,
            deliveryLat = lat,
            deliveryLng = lng,
            coordinateAddressSnapshot = coordinateAddressSnapshot(nextAddress, lat, lng),
            addressEditedAfterCoordinates = false,
            clipboardChecked = false,
            clipboardCoordKind = ClipboardCoordKind.NONE,
            addressError = null,
        )
        // The clipboard is emptied so the same coordinates are not offered again.
        clearClipboard()
        refreshZoneQuote()
        _events.trySend(FreeCourierEvent.ShowToast("Координаты доставки вставлены"))
        // Exact-address mode uses the server reverse geocoder instead of the device Geocoder.
        if (uiState.freeCallExactAddressRequired) {
            resolveExactAddress(lat, lng)
            return
        }
        // Text parsed from the clipboard is kept as is, so the device Geocoder runs only when no
        // text came with the coordinates.
        if (parsedAddress.isNotBlank()) return
        // Geocoder.getFromLocation blocks on I/O, so it runs on its own thread.
        thread {
            val geocoded = runCatching {
                // The blocking, deprecated overload is used on purpose and its warning is
                // suppressed. Any exception or missing result gives an empty string.
                @Suppress("DEPRECATION")
                Geocoder(getApplication<Application>(), Locale("ru", "RU"))
                    .getFromLocation(lat, lng, 1)
                    ?.firstOrNull()
                    ?.getAddressLine(0)
            }.getOrNull()?.trim().orEmpty()
            mainHandler.post {
                // Applied only if the point is still the one geocoded; there is no version counter
                // here.
                if (uiState.deliveryLat != lat || uiState.deliveryLng != lng) return@post
                // A geocoded line replaces the address, even text that was kept from before the
                // paste.
                if (geocoded.isNotBlank()) {
                    uiState = uiState.copy(
                        address = geocoded,
                        coordinateAddressSnapshot = coordinateAddressSnapshot(geocoded, lat, lng),
                        addressEditedAfterCoordinates = false,
                    )
                } else if (uiState.address.isBlank()) {
                    // Without a geocoded line, a blank field gets the coordinates to six decimals.
                    // Locale.US keeps the dot separator, so 55.7512345 becomes "55.751235".
                    val fallback = String.format(Locale.US, "%.6f, %.6f", lat, lng)
                    uiState = uiState.copy(
                        address = fallback,
                        coordinateAddressSnapshot = coordinateAddressSnapshot(fallback, lat, lng),
                        addressEditedAfterCoordinates = false,
                    )
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported. Each failure sets a
     * single error on a copy of the state and returns false.
     */
    private fun validateForSubmit(): Boolean {
        // The counter rises before the checks so the screen can tell that a submit was tried.
        // deliveryDetailErrors is read from the updated state.
        uiState = uiState.copy(
            detailsValidationAttempt = uiState.detailsValidationAttempt + 1,
        )
        val current = uiState
        // Detail errors return without a message of their own; the raised counter is what brings
        // them up.
        if (current.deliveryDetailErrors.isNotEmpty()) return false
        // A quote still loading or a zone without a price blocks submission, so no call goes out
        // with an unconfirmed price.
        if (current.isZoneQuoteLoading || current.selectedZonePriceTokens == null) {
            uiState = current.copy(
                zoneError = "Дождитесь актуального расчёта зоны и стоимости или повторите расчёт",
            )
            return false
        }
        // With exact addresses required, the point must have been confirmed on the map picker.
        if (current.freeCallExactAddressRequired && !current.mapConfirmed) {
            uiState = current.copy(addressError = "Подтвердите точку доставки на карте")
            return false
        }
        // Automatic mode also needs coordinates and a zone that the quote resolved.
        if (current.automaticZone) {
            if (
                !current.hasDeliveryCoordinates ||
                current.selectedZoneId == null ||
                current.selectedZonePriceTokens == null ||
                current.isZoneQuoteLoading
            ) {
                uiState = current.copy(
                    zoneError = "Укажите точку и дождитесь расчёта зоны и стоимости",
                )
                return false
            }
        }
        val phone = current.phone.trim()
        val name = current.name.trim()
        val address = current.address.trim()
        val zone = current.selectedZone
        if (current.customerPaymentMethod != "paid") {
            val paymentAmount = current.customerPaymentAmount
                .replace(',', '.')
                .toBigDecimalOrNull()
            // Amounts must parse after turning a comma into a dot, be above zero and have at most
            // two decimals. For example, "150,5" passes, while "0" and "1.234" fail.
            if (paymentAmount == null || paymentAmount <= BigDecimal.ZERO || paymentAmount.scale() > 2) {
                uiState = current.copy(customerPaymentAmountError = "Укажите корректную сумму")
                return false
            }
        }
        if (phone.isBlank()) {
            uiState = current.copy(phoneError = "Введите телефон получателя")
            return false
        }
        if (name.isBlank()) {
            uiState = current.copy(nameError = "Введите имя получателя")
            return false
        }
        // Text that usableAddressText rejects counts as no address at all.
        if (usableAddressText(address) == null) {
            uiState = current.copy(addressError = "Введите адрес доставки")
            return false
        }
        // Text edited away from the coordinate snapshot with a point still set means the text and
        // point may disagree. The user must confirm or clear the point.
        if (current.addressEditedAfterCoordinates &&
            current.deliveryLat != null &&
            current.deliveryLng != null
        ) {
            uiState = current.copy(
                addressError = "Адрес изменён после выбора точки: " +
                    "подтвердите точку или уберите её",
            )
            return false
        }
        // An empty zone list is reported as a toast rather than a field error.
        if (current.zones.isEmpty()) {
            _events.trySend(FreeCourierEvent.ShowToast("Для точки нет активных зон доставки"))
            return false
        }
        if (zone == null) {
            uiState = current.copy(zoneError = "Выберите зону доставки")
            return false
        }
        return true
    }

    fun onSubmitClick() {
        // A request already in flight ignores further taps.
        if (uiState.isSubmitBusy) return
        if (!validateForSubmit()) return
        // Passing validation only opens the dialog; the request is sent after the user confirms.
        uiState = uiState.copy(showConfirmDialog = true)
    }

    fun onConfirmDialogDismiss() {
        uiState = uiState.copy(showConfirmDialog = false)
    }

    fun onConfirmDialogConfirm() {
        uiState = uiState.copy(showConfirmDialog = false)
        // submitCall checks isSubmitBusy and runs validateForSubmit again, so the detail
        // validation counter rises once more.
        submitCall()
    }

    fun submitCall() {
        if (uiState.isSubmitBusy || !validateForSubmit()) return
        // The state is captured once, so edits made while the request runs do not change what is
        // sent.
        val current = uiState
        val phone = current.phone.trim()
        val name = current.name.trim()
        val address = current.address.trim()
        // Validation already ensured a zone, so this return is only a guard.
        val zone = current.selectedZone ?: return
        val scheduledIso = instantToServerIso(
            current.selectedInstant,
            FoodDateTime.resolveZoneId(current.serviceCityTimezone),
        )
        val comment = current.comment.trim().takeIf { it.isNotBlank() }
        // Converts the amount to an integer number of kopecks. For example, "150,5" becomes 150.5
        // and then 15050.
        val expectedPaymentKopecks = if (current.customerPaymentMethod == "paid") {
            0
        } else {
            // If the scaled amount does not fit an Int, intValueExact throws, getOrNull gives
            // null, and the method returns before any request and without setting busy.
            runCatching {
                current.customerPaymentAmount
                    .replace(',', '.')
                    .toBigDecimal()
                    .movePointRight(2)
                    .intValueExact()
            }.getOrNull() ?: return
        }
        // Busy is set only after every early return, so a blocked submit never leaves the flag on.
        uiState = uiState.copy(isSubmitBusy = true)
        thread {
            val result = runCatching {
                FoodSellerApi.createFreeCourierCall(
                    organizationId,
                    userId,
                    phone,
                    name,
                    address,
                    current.deliveryLat,
                    current.deliveryLng,
                    zone.id,
                    scheduledIso,
                    current.courierType,
                    comment,
                    current.effectiveDeliveryToDoor,
                    current.deliveryAddressType,
                    current.deliveryApartment,
                    current.deliveryEntrance,
                    current.deliveryFloor,
                    current.deliveryIntercom,
                    current.deliveryComment,
                    current.customerPaymentMethod,
                    expectedPaymentKopecks,
                    current.energyDrinks18PlusAvailable,
                    current.effectiveEnergyDrinks18Plus,
                    current.pickerPoint?.takeIf { current.mapConfirmed },
                )
            }
            // The busy flag is cleared on success and on failure alike.
            mainHandler.post {
                uiState = uiState.copy(isSubmitBusy = false)
                result.onSuccess { created ->
                    val publicCode = created.publicCode.ifBlank { "—" }
                    // A share link opens the share sheet and leaves dismissal to the screen.
                    // Without one, a toast with the request code is followed by Dismissed, with a
                    // blank code shown as a dash.
                    val shareLink = created.shareLink
                    if (shareLink != null) {
                        _events.trySend(
                            FreeCourierEvent.ShowShareSheet(
                                created.id,
                                shareLink,
                                phone,
                                publicCode,
                            ),
                        )
                    } else {
                        _events.trySend(FreeCourierEvent.ShowToast("Вызов создан, заявка $publicCode"))
                        _events.trySend(FreeCourierEvent.Dismissed)
                    }
                }.onFailure { e ->
                    _events.trySend(FreeCourierEvent.ShowToast(e.message ?: "Ошибка сети"))
                }
            }
        }
    }

    /**
     * Reports that a share went out through the given channel. The request runs on its own thread,
     * and its result and any error are ignored.
     */
    fun markShareSent(requestId: Int, channel: String) {
        val organizationId = this.organizationId
        val userId = this.userId
        // Ids are copied into locals first, then any non-positive request, organization or user id
        // skips the call.
        if (requestId <= 0 || organizationId <= 0 || userId <= 0) return
        thread {
            runCatching {
                FoodSellerApi.markDeliveryShareSent(
                    organizationId,
                    requestId,
                    userId,
                    channel,
                )
            }
        }
    }

    /**
     * Asks the server for prices based on the current time, point, courier type and door option,
     * then applies the reply only if no newer request has started.
     */
    private fun refreshZoneQuote() {
        val current = uiState
        // Without zones nothing is requested and the loading flag is not set.
        if (current.zones.isEmpty()) return
        // Claims a new quote generation, so any earlier reply in flight becomes stale.
        val version = ++zoneRequestVersion
        val zone = FoodDateTime.resolveZoneId(current.serviceCityTimezone)
        val scheduledIso = instantToServerIso(current.selectedInstant, zone)
        // Old prices are cleared while loading, and automatic mode also drops the zone so stale
        // prices and zones cannot pass validateForSubmit. The request still uses current, captured
        // before this copy.
        uiState = uiState.copy(
            isZoneQuoteLoading = true,
            selectedZoneId = if (current.automaticZone) null else current.selectedZoneId,
            zonePriceMap = emptyMap(),
            zoneBasePriceTokens = null,
            zoneResolution = null,
        )
        thread {
            val result = runCatching {
                FoodSellerApi.fetchFreeCourierQuote(
                    organizationId,
                    userId,
                    scheduledIso,
                    current.deliveryLat,
                    current.deliveryLng,
                    current.courierType,
                    current.effectiveDeliveryToDoor,
                )
            }
            mainHandler.post {
                // A stale reply is dropped entirely, and isZoneQuoteLoading stays as the newer
                // request set it.
                if (version != zoneRequestVersion) return@post
                uiState = uiState.copy(isZoneQuoteLoading = false)
                result.onSuccess { quote ->
                    val quoteItems = quote.items.mapNotNull { item -> item.previewPriceTokens?.let { item.id to it } }.toMap()
                    // The error flag map covers every item, true when its preview error is
                    // non-blank.
                    val quoteErrors = quote.items.associate { it.id to !it.previewError.isNullOrBlank() }
                    val quoteAddressFit = quote.items.mapNotNull { item -> item.addressFit?.let { item.id to it } }.toMap()
                    val quotePreviewErrorTexts = quote.items.mapNotNull { item -> item.previewError?.let { item.id to it } }.toMap()
                    // A server-resolved zone counts only if it is in this point's zone list.
                    val autoZoneId = quote.resolvedZoneId?.takeIf { resolved ->
                        uiState.zones.any { zone -> zone.id == resolved }
                    }
                    val resolvedSelectedZoneId = if (uiState.automaticZone) {
                        autoZoneId
                    } else {
                        // Manual mode keeps the chosen zone and falls back to the first zone if
                        // none is chosen.
                        uiState.selectedZoneId ?: uiState.zones.firstOrNull()?.id
                    }
                    // The resolution error appears only in automatic mode when coordinates exist
                    // but no usable zone came back. Without coordinates there is no error yet.
                    val resolutionError = if (
                        uiState.automaticZone &&
                        uiState.hasDeliveryCoordinates &&
                        resolvedSelectedZoneId == null
                    ) {
                        "Для этой точки не удалось рассчитать стоимость. Уточните адрес доставки"
                    } else {
                        null
                    }
                    uiState = uiState.copy(
                        selectedZoneId = resolvedSelectedZoneId,
                        zonePriceMap = quoteItems,
                        zoneErrorMap = quoteErrors,
                        zoneBasePriceTokens = quote.basePriceTokens,
                        zoneAddressFit = quoteAddressFit,
                        zonePreviewErrors = quotePreviewErrorTexts,
                        zoneResolution = quote.zoneResolution,
                        zoneError = resolutionError,
                    )
                }
                // On failure all quote data is cleared. selectedZoneId stays as set when the
                // request started, so in automatic mode it is null.
                result.onFailure {
                    uiState = uiState.copy(
                        zonePriceMap = emptyMap(),
                        zoneErrorMap = emptyMap(),
                        zoneBasePriceTokens = null,
                        zoneAddressFit = emptyMap(),
                        zonePreviewErrors = emptyMap(),
                        zoneResolution = null,
                        zoneError =
                            "Не удалось рассчитать стоимость. Проверьте точку доставки " +
                                "или повторите расчёт",
                    )
                }
            }
        }
    }

    /** Editing the address text keeps the delivery coordinates and marks the text as edited against the snapshot. */
    private fun updateAddressPreservingCoordinates(address: String): FreeCourierUiState {
        // The snapshot is the address text that matched the coordinates at the time they were set.
        val snapshot = uiState.coordinateAddressSnapshot.trim()
        val hasCoords = uiState.deliveryLat != null && uiState.deliveryLng != null
        // With a point set, only the edited flag changes; the snapshot and coordinates stay.
        if (hasCoords) {
            // Any difference after trimming counts as an edit, and a blank snapshot never does.
            // For example, snapshot "Main St 5" with new text "Main St 5a" sets the flag.
            val edited = snapshot.isNotBlank() && address.trim() != snapshot
            return uiState.copy(
                address = address,
                addressEditedAfterCoordinates = edited,
                addressError = null,
            )
        }
        // Without a point there is nothing to compare against, so the snapshot is cleared and the
        // flag stays off.
        return uiState.copy(
            address = address,
            coordinateAddressSnapshot = "",
            addressEditedAfterCoordinates = false,
            addressError = null,
        )
    }

    /**
     * Builds the text against which later address edits are compared. It is tied to a point only
     * when both coordinates are real numbers.
     */
    private fun coordinateAddressSnapshot(
        address: String?,
        latitude: Double?,
        longitude: Double?,
    ): String {
        // A null, NaN or infinite coordinate gives an empty snapshot, which
        // updateAddressPreservingCoordinates treats as never edited. For example, the address " A
        // " with a null longitude gives "".
        if (latitude == null || longitude == null || latitude.isNaN() || longitude.isNaN() ||
            latitude.isInfinite() || longitude.isInfinite()
        ) {
            return ""
        }
        return address?.trim().orEmpty()
    }
}
