/*
 * Runs the screen that creates a courier request for one user and one point, and picks one of two
 * flows after the point loads. When the point has externalOrderEnabled, an ExternalOrderWizard is
 * built and most handlers forward to it; its onState callback copies wizard state back into
 * uiState. Otherwise the view model checks the form itself, fetches zone prices and submits
 * through CourierMobileApi. All screen state sits in the single Compose-observed uiState, which is
 * always replaced with copy, while one-off navigation goes through the buffered events channel.
 * The init block fills profile fields, then a default schedule, then loads the point, and network
 * results are moved back to Dispatchers.Main before uiState changes.
 */
package com.selnenix.vl.courier.create

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.CourierPointZonesDto
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bound to one user and one point; if either id is zero or negative, loadPoint stops at once with
 * an error, and no wizard or price request is ever started.
 */
class CourierCreateViewModel(
    application: Application,
    internal val userId: Int,
    internal val pointId: Int,
) : AndroidViewModel(application) {
    /**
     * Supplies the current profile for prefill, resume and the external address path; it also
     * saves the main address and is handed to the wizard's gateway.
     */
    internal val authRepository = AuthRepositoryImpl(application)
    /**
     * Keyed by user and point, and shared with the wizard; applyPointServiceCity also reads its
     * draft to see whether an external order creation is uncertain.
     */
    private val externalStore = ExternalOrderDraftStore(application, userId, pointId)
    /**
     * Stays null until a loaded point has externalOrderEnabled, so every wizard?. call before then
     * does nothing.
     */
    private var wizard: ExternalOrderWizard? = null
    /**
     * Set by each onWizardResume and cleared at the start of each resume pass, so a resume that
     * arrives mid-pass causes one more pass.
     */
    private var pendingWizardResume = false
    /**
     * Set by onWizardProfile, so that the next resume pass pushes the profile address into the
     * wizard even when the coordinates did not change.
     */
    private var returningFromWizardProfile = false
    /**
     * Becomes false on pause; ticks, network-restore resumes and repeated resume passes are all
     * skipped while it is false.
     */
    private var wizardForeground = true
    /**
     * The one resume loop that may run; while it is active, ticks are ignored and further resumes
     * only set pendingWizardResume.
     */
    private var wizardResumeJob: Job? = null

    /**
     * Replaced as a whole through copy, so a Compose reader always sees one consistent snapshot;
     * only this module may assign it.
     */
    var uiState by mutableStateOf(CourierCreateUiState())
        internal set

    /**
     * trySend never suspends; with a BUFFERED channel, an event is dropped only if the buffer is
     * already full.
     */
    internal val _events = Channel<CourierCreateEvent>(Channel.BUFFERED)
    internal val events = _events

    /**
     * Each price refresh takes the next number; a response is applied only if no newer refresh has
     * started since.
     */
    private val priceRequestVersion = AtomicInteger(0)

    /**
     * Order matters: applyDefaultSchedule must set a date and time before loadPoint, because
     * applyPointServiceCity moves that selection forward to the point's minimum.
     */
    init {
        prefillProfile()
        applyDefaultSchedule()
        loadPoint()
    }

    fun onWizardCheck() {
        viewModelScope.launch { wizard?.check() }
    }

    fun onWizardContinue() {
        wizard?.continueToRestaurant()
        // The check runs only when the wizard has actually moved to the COURIER step.
        if (wizard?.state?.step == ExternalOrderStep.COURIER) onWizardCheck()
    }

    fun onWizardOpenPartner() {
        viewModelScope.launch {
            wizard?.openPartner()
            // After the partner opens, the price is checked again only at the DELIVERY step, and
            // only when the wizard reports its price schedule as not current.
            if (wizard?.state?.step == ExternalOrderStep.DELIVERY && wizard?.state?.priceScheduleIsCurrent == false) {
                wizard?.check()
            }
        }
    }

    fun onWizardRestaurantConfirmed() {
        viewModelScope.launch { wizard?.confirmRestaurant() }
    }

    fun onWizardCall() {
        viewModelScope.launch {
            wizard?.callCourier()
            val state = wizard?.state
            // Checks again after a call only while no request exists yet, no creation outcome is
            // pending, and no profile data is required, so the check never runs against a request
            // that was created or may have been.
            if (state != null && !state.checkIsCurrent && !state.creationUncertain &&
                state.completedRequestId == null && !state.profileRequired
            ) {
                wizard?.check()
            }
        }
    }

    fun onWizardRecover() {
        viewModelScope.launch { wizard?.recoverOnly() }
    }

    fun onWizardRetryCreation() {
        viewModelScope.launch { wizard?.retryCreation() }
    }

    fun onWizardConfirm(confirmed: Boolean) {
        wizard?.confirmCustomer(confirmed)
    }

    /**
     * With no wizard this returns false, so the caller gets no sign that the back press was
     * handled.
     */
    fun onWizardBack(): Boolean = wizard?.back() ?: false

    fun onWizardDiscard() {
        wizard?.discard()
        // The check runs right after discard, so the wizard's reset state is evaluated at once.
        onWizardCheck()
    }

    fun onWizardTick() {
        // Ticks are skipped while paused or while the resume loop runs, so tick never races with
        // the refresh of profile and address.
        if (!wizardForeground || wizardResumeJob?.isActive == true) return
        // A true result from tick is taken as an expired price and leads to a check further down.
        val priceExpired = wizard?.tick() == true
        val refreshPendingPickupOptions =
            uiState.showTimePicker && wizard?.pickupOptionsNeedRefresh() == true
        // Refreshing stale pickup options in an open time picker takes priority; the early return
        // means this tick runs no check, even when priceExpired is true.
        if (refreshPendingPickupOptions) {
            onRefreshExternalTimes()
            return
        }
        if (priceExpired) onWizardCheck()
    }

    fun onWizardPause() {
        wizardForeground = false
    }

    fun onWizardNetworkRestored() {
        // A network restore while paused is ignored; the next onWizardResume does the work.
        if (wizardForeground) onWizardResume()
    }

    fun onWizardTerms(accepted: Boolean) {
        wizard?.acceptDeliveryTerms(accepted)
    }

    fun onWizardDeliveryToDoor(selected: Boolean) {
        val current = wizard ?: return
        current.changeDeliveryToDoor(selected)
        // The check runs only if the wizard accepted the change, that is, its state now holds the
        // requested value.
        if (current.state.deliveryToDoor == selected) {
            viewModelScope.launch { current.check() }
        }
    }

    fun onWizardResume() {
        wizardForeground = true
        // Invalidation and the pending flag are set before the job test, so a running loop sees
        // the new request in its while condition and makes one more pass.
        wizard?.invalidateOnResume()
        pendingWizardResume = true
        if (wizardResumeJob?.isActive == true) return
        wizardResumeJob = viewModelScope.launch {
            // Repeat while another resume arrived during the previous pass.
            do {
                pendingWizardResume = false
                val explicitReturn = returningFromWizardProfile
                returningFromWizardProfile = false
                // The profile is read on the IO dispatcher; the rest of the pass goes on in the
                // view model's scope.
                val freshProfile = withContext(Dispatchers.IO) { authRepository.currentProfile }
                // Only a profile for this same user is applied (userId widened to Long for the
                // comparison); otherwise the pass goes straight to resume.
                if (freshProfile != null && freshProfile.id == userId.toLong()) {
                    val resolvedAddress = freshProfile.effectiveDeliveryAddress.courierSanitizeField()
                    val currentDoorAddress = freshProfile.doorDeliveryAddressDetails()
                    // This compares against the stored profile fields before the copy below
                    // replaces them; comparing after the copy would always give false.
                    val hasNewCoordinates = resolvedAddress != uiState.profileAddress ||
                        freshProfile.deliveryLat != uiState.profileLat ||
                        freshProfile.deliveryLng != uiState.profileLng
                    uiState = uiState.copy(
                        profileAddress = resolvedAddress,
                        profileLat = freshProfile.deliveryLat,
                        profileLng = freshProfile.deliveryLng,
                    )
                    // Door-delivery details are pushed on every pass, even when the address itself
                    // is left as it is.
                    wizard?.updateDoorAddress(currentDoorAddress)
                    // The wizard address is replaced when the profile moved, when the user came
                    // back from the profile screen, or when the wizard has no address text yet.
                    if (hasNewCoordinates || explicitReturn || wizard?.state?.address?.text.isNullOrBlank()) {
                        wizard?.changeAddress(
                            ExternalDeliveryAddress(
                                text = resolvedAddress,
                                lat = freshProfile.deliveryLat,
                                lng = freshProfile.deliveryLng,
                            )
                        )
                    }
                }
                // Resume runs on every pass, whether or not a matching profile was found.
                wizard?.resume()
                if (uiState.showTimePicker) wizard?.refreshPickupOptions()
            } while (pendingWizardResume && wizardForeground)
        }
    }

    fun onWizardProfile() {
        returningFromWizardProfile = true
        // The flag is set before the event goes out, so the resume that follows the profile screen
        // sees it.
        _events.trySend(CourierCreateEvent.OpenProfile)
    }

    fun acceptExternalTime() {
        // The proposed time is accepted at once, and the check then runs in the background against
        // the new time.
        wizard?.acceptProposedTime()
        viewModelScope.launch { wizard?.check() }
    }

    fun externalBrowserFailed() {
        // Passes browser failures straight to the wizard; nothing else changes here.
        wizard?.browserFailed()
    }

    /**
     * The null guard keeps a single wizard even when retry reloads the point. The prep time falls
     * back to minLeadMinutes when the point has no external preparation time. onState turns the
     * wizard's scheduledFor into the city's zone to keep the picker in step: an instant at 09:00
     * UTC with a zone of UTC+3 becomes selectedTime 12:00. The date picker always closes, and the
     * time picker stays open only at the COURIER step while nothing is being created and no
     * creation is uncertain.
     */
    private fun initializeWizard(point: CourierPointDetailDto) {
        if (wizard != null) return
        wizard = ExternalOrderWizard(
            userId = userId,
            pointId = pointId,
            prepExtraMinutes = point.externalOrderPreparationMinutes ?: point.minLeadMinutes,
            initialAddress = ExternalDeliveryAddress(
                uiState.deliveryAddress,
                uiState.deliveryLat,
                uiState.deliveryLng,
            ),
            store = externalStore,
            gateway = ExternalOrderGateway(userId, pointId, authRepository),
            conditions = externalOrderConditions(point),
            elapsed = { SystemClock.elapsedRealtime() },
            onState = { state ->
                val pickupTime = state.scheduledFor?.let { iso ->
                    externalPickupInstant(iso)
                        .atZone(ZoneId.of(uiState.serviceCityTimezone))
                }
                uiState = uiState.copy(
                    wizard = state,
                    selectedDate = pickupTime?.toLocalDate() ?: uiState.selectedDate,
                    selectedTime = pickupTime?.toLocalTime() ?: uiState.selectedTime,
                    deliveryAddress = state.address.text,
                    deliveryLat = state.address.lat,
                    deliveryLng = state.address.lng,
                    addressConfirmed = state.address.text,
                    showDatePicker = false,
                    showTimePicker = uiState.showTimePicker &&
                        state.step == ExternalOrderStep.COURIER &&
                        !state.creating &&
                        !state.creationUncertain,
                )
            },
            onOpenPartner = { url -> _events.trySend(CourierCreateEvent.OpenPartner(url)) },
            onOpenRequest = { id -> _events.trySend(CourierCreateEvent.NavigateToRequest(id)) },
        )
    }

    /**
     * Clears the old error before loadPoint sets loading again.
     */
    fun retry() {
        uiState = uiState.copy(errorMessage = null)
        loadPoint()
    }

    private fun loadPoint() {
        // A non-positive id never reaches the API.
        if (userId <= 0 || pointId <= 0) {
            uiState = uiState.copy(loading = false, errorMessage = "Неверные параметры запроса")
            return
        }
        uiState = uiState.copy(loading = true, errorMessage = null)
        // The fetch runs on IO; the result is applied in a child launched on Main, because
        // applyPointServiceCity writes uiState and may build the wizard.
        viewModelScope.launch(Dispatchers.IO) {
            val pointResult = runCatching { CourierMobileApi.fetchPointById(userId, pointId) }
            launch(Dispatchers.Main) {
                pointResult
                    .onSuccess(::applyPointServiceCity)
                    .onFailure {
                        uiState = uiState.copy(
                            loading = false,
                            errorMessage = "Не удалось загрузить точку",
                        )
                    }
            }
        }
    }

    /**
     * When the fetch succeeds, sets the city zone, minimum lead and schedule from the point, then
     * either builds the wizard or starts a price refresh.
     */
    internal fun applyPointServiceCity(point: CourierPointDetailDto) {
        // An unavailable point still opens when an external order may already have been created.
        if (!point.isAvailable &&
            !(point.externalOrderEnabled && externalStore.readDraft()?.state?.creationUncertain == true)
        ) {
            // An unavailable point with no uncertain external creation stops here: no zone,
            // schedule, wizard or price is set up.
            uiState = uiState.copy(
                pointUnavailable = true,
                loading = false,
                pointInfo = point,
                pointAvailable = false,
            )
            return
        }
        val zone = runCatching {
            // A null, blank or invalid timezone falls back to Europe/Moscow; runCatching catches
            // the exception that ZoneId.of throws for an unknown id.
            ZoneId.of(point.serviceCityTimezone?.trim().orEmpty().ifBlank { "Europe/Moscow" })
        }.getOrElse { ZoneId.of("Europe/Moscow") }
        // A negative lead from the server is treated as zero minutes.
        val minLead = point.minLeadMinutes.coerceAtLeast(0)
        val minDateTime = courierCreateMinScheduledDateTime(zone, minLead)
        var date = uiState.selectedDate
        var time = uiState.selectedTime
        // A selection earlier than the minimum moves to the minimum: with a minimum of 14:40 and a
        // selection of 14:10 on the same day, the time becomes 14:40.
        if (LocalDateTime.of(date, time).isBefore(minDateTime)) {
            date = minDateTime.toLocalDate()
            time = minDateTime.toLocalTime()
        }
        // An unavailable point that passed the guard above (an uncertain external creation) shows
        // the note, then the label, then a fixed text.
        val unavailableMessage = if (!point.isAvailable) {
            point.availabilityNote
                ?: point.availabilityLabel
                ?: "Точка недоступна"
        } else {
            null
        }
        // pointInfo must be set here before refreshDeliveryPrice, which returns early without it.
        uiState = uiState.copy(
            loading = false,
            errorMessage = null,
            pointInfo = point,
            pointAvailable = point.isAvailable,
            pointAvailabilityMessage = unavailableMessage,
            serviceCityName = point.serviceCityName ?: point.city,
            serviceCityTimezone = zone.id,
            pointMinLeadMinutes = minLead,
            selectedDate = date,
            selectedTime = time,
        )
        if (point.externalOrderEnabled) {
            // For external orders, availability instead depends on isActive and
            // supportsCourierDispatch, and the message set above is cleared.
            uiState = uiState.copy(
                pointAvailable = point.isActive && point.supportsCourierDispatch,
                pointAvailabilityMessage = null,
            )
            initializeWizard(point)
        } else {
            // This runs only when the point has no external orders, so non-wizard prices are
            // fetched once the point is known.
            refreshDeliveryPrice()
        }
    }

    fun onPickScheduleClick() {
        // The server clock is updated before either picker opens, so the offered times are based
        // on a current clock.
        wizard?.updateServerClock()
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) {
            // The external flow skips the date picker and opens the time picker straight away,
            // clearing any pending date.
            uiState = uiState.copy(showTimePicker = true, showDatePicker = false, pendingDateForTime = null)
            onRefreshExternalTimes()
        } else {
            uiState = uiState.copy(showDatePicker = true)
        }
    }

    fun onRefreshExternalTimes() {
        // Runs in the background; a tick can also call this while the picker is open.
        viewModelScope.launch { wizard?.refreshPickupOptions() }
    }

    fun onExternalTimeSelected(iso: String) {
        // The picker closes first; the onState callback then brings date and time in line with the
        // new value.
        onTimePickerDismiss()
        wizard?.updateServerClock()
        wizard?.changeTime(iso)
        onWizardCheck()
    }

    fun onDatePickerDismiss() {
        uiState = uiState.copy(showDatePicker = false)
    }

    fun onDateSelected(date: LocalDate) {
        // The external flow only remembers the date for the time picker; nothing is clamped,
        // because the wizard checks the time.
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) {
            wizard?.updateServerClock()
            uiState = uiState.copy(pendingDateForTime = date, showDatePicker = false, showTimePicker = true)
            return
        }
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        val minDateTime = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        var adjustedDate = date
        var adjustedTime = uiState.selectedTime
        // The clamps apply only to points without external orders, so an external point whose
        // wizard is not built yet keeps the date as chosen.
        if (uiState.pointInfo?.externalOrderEnabled != true && adjustedDate.isBefore(minDateTime.toLocalDate())) {
            adjustedDate = minDateTime.toLocalDate()
        }
        val scheduled = LocalDateTime.of(adjustedDate, uiState.selectedTime)
        // For a date on the minimum day, a time before the minimum moves up to it; a later date
        // keeps the old time.
        if (uiState.pointInfo?.externalOrderEnabled != true && scheduled.isBefore(minDateTime)) {
            adjustedTime = minDateTime.toLocalTime()
        }
        uiState = uiState.copy(
            selectedDate = adjustedDate,
            selectedTime = adjustedTime,
            pendingDateForTime = adjustedDate,
            showDatePicker = false,
            showTimePicker = true,
        )
        // The price depends on the schedule, so a date change requests a new quote.
        refreshDeliveryPrice()
    }

    fun onTimePickerDismiss() {
        uiState = uiState.copy(showTimePicker = false, pendingDateForTime = null)
    }

    fun onTimeSelected(time: LocalTime) {
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) {
            // A date picked in this session takes priority; otherwise the date already selected is
            // used.
            val selectedDate = uiState.pendingDateForTime ?: uiState.selectedDate
            uiState = uiState.copy(showTimePicker = false, pendingDateForTime = null)
            // The wizard receives an ISO instant formed in the point's city zone, not in the
            // device zone.
            wizard?.changeTime(
                courierCreateFormatScheduledForIso(selectedDate, time, ZoneId.of(uiState.serviceCityTimezone))
            )
            onWizardCheck()
            return
        }
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        val minDateTime = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        var adjustedTime = time
        val scheduled = LocalDateTime.of(uiState.selectedDate, adjustedTime)
        // Only points without external orders are clamped; the time moves to the minimum when the
        // date and time together fall before it.
        if (uiState.pointInfo?.externalOrderEnabled != true && scheduled.isBefore(minDateTime)) {
            adjustedTime = minDateTime.toLocalTime()
        }
        uiState = uiState.copy(selectedTime = adjustedTime, showTimePicker = false, pendingDateForTime = null)
        refreshDeliveryPrice()
    }

    fun buildScheduleDates(): List<LocalDate> {
        // Dates start on the day that holds the earliest allowed time, in the city's zone.
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        val minDateTime = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        return courierCreateBuildScheduleDates(minDateTime.toLocalDate())
    }

    fun buildAvailableTimesForDate(date: LocalDate): List<LocalTime> {
        // External times come from the wizard's conditions and server clock; before the wizard
        // reports any state, both are passed as null.
        if (uiState.pointInfo?.externalOrderEnabled == true) {
            return externalPickupTimes(
                uiState.wizard?.conditions,
                date,
                uiState.wizard?.serverNow,
            )
        }
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        val minDateTime = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        return courierCreateBuildAvailableTimes(date, minDateTime)
    }

    fun formatDateLabel(date: LocalDate): String {
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        // Labels are formed in the city's zone, so relative day names follow the point and not the
        // device.
        return courierCreateFormatDateOption(date, zone)
    }

    fun onZonePickerOpen() {
        // Does nothing until a price quote has returned zones.
        if (uiState.availableZones.isEmpty()) return
        uiState = uiState.copy(showZonePicker = true)
    }

    fun onZonePickerDismiss() {
        uiState = uiState.copy(showZonePicker = false)
    }

    fun onZoneSelected(zoneId: Int) {
        val zone = uiState.availableZones.firstOrNull { it.id == zoneId }
        // An unknown zone id keeps the last quoted price and clears priceUnavailable; a zone with
        // any non-blank previewError marks the price as unavailable.
        val price = zone?.previewPriceTokens ?: uiState.quotedDeliveryPrice
        val unavailable = zone?.previewError?.isNotBlank() == true
        uiState = uiState.copy(
            selectedZoneId = zoneId,
            quotedDeliveryPrice = price,
            priceUnavailable = unavailable,
            showZonePicker = false,
        )
    }

    private fun refreshDeliveryPrice() {
        // Wizard flows price through the wizard, and nothing can be priced before a point is
        // loaded.
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) return
        val point = uiState.pointInfo ?: return
        // Taking the version before launching makes the stale checks below compare against this
        // call's number.
        val version = priceRequestVersion.incrementAndGet()
        uiState = uiState.copy(priceLoading = true, priceUnavailable = false)
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        // The schedule is fixed now, but the coordinates are read from uiState only when the IO
        // request runs.
        val scheduledFor = courierCreateFormatScheduledForIso(
            uiState.selectedDate,
            uiState.selectedTime,
            zone,
        )
        viewModelScope.launch(Dispatchers.IO) {
            val quoteResult = runCatching {
                CourierMobileApi.fetchPointZones(
                    userId = userId,
                    pointId = point.id,
                    scheduledFor = scheduledFor,
                    addressLat = uiState.deliveryLat,
                    addressLng = uiState.deliveryLng,
                )
            }
            // A newer price request has started; drop this response.
            if (priceRequestVersion.get() != version) return@launch
            launch(Dispatchers.Main) {
                // Checked again here, since a newer request may start while this block waits.
                if (priceRequestVersion.get() != version) return@launch
                quoteResult
                    .onSuccess { quote ->
                        val zones = quote.items
                        // The price comes from the resolved zone, or from the selected zone when
                        // none was resolved; if that zone is missing, basePriceTokens is used. A
                        // failure keeps the old price and zones and only clears loading.
                        uiState = uiState.copy(
                            quotedDeliveryPrice = zones.firstOrNull { it.id == (quote.resolvedZoneId ?: uiState.selectedZoneId) }?.previewPriceTokens ?: quote.basePriceTokens,
                            availableZones = zones,
                            selectedZoneId = quote.resolvedZoneId ?: uiState.selectedZoneId,
                            zoneUnavailableMessage = courierCreateZoneUnavailableMessage(quote, zones),
                            priceLoading = false,
                        )
                    }
                    .onFailure {
                        uiState = uiState.copy(priceLoading = false)
                    }
            }
        }
    }

    fun onRecipientNameChange(value: String) {
        // Editing a field clears that field's own error only.
        uiState = uiState.copy(recipientName = value, recipientNameError = null)
    }

    fun onRecipientPhoneChange(value: String) {
        uiState = uiState.copy(recipientPhone = value, recipientPhoneError = null)
    }

    fun onCommentChange(value: String) {
        uiState = uiState.copy(customerComment = value)
    }

    fun onCommentToggle() {
        uiState = uiState.copy(isCommentExpanded = !uiState.isCommentExpanded)
    }

    fun onAddressEditOpen() {
        uiState = uiState.copy(showAddressEdit = true)
    }

    fun onAddressEditDismiss() {
        uiState = uiState.copy(showAddressEdit = false)
    }

    fun onAddressEditSave(address: String) {
        // The saved text is trimmed, and the coordinates are left as they were.
        val trimmed = address.trim()
        val unchanged = trimmed == uiState.deliveryAddress.trim()
        // The address keeps its from-profile mark only if it was already marked and the text is
        // unchanged after trimming.
        uiState = uiState.copy(
            deliveryAddress = trimmed,
            deliveryAddressError = null,
            addressFromProfile = uiState.addressFromProfile && unchanged,
            showAddressEdit = false,
        )
    }

    fun onMapAddressSelected(address: String, lat: Double, lng: Double) {
        // The wizard takes any coordinates and checks at once.
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) {
            wizard?.changeAddress(ExternalDeliveryAddress(address.courierSanitizeField(), lat, lng))
            onWizardCheck()
            return
        }
        // Without the wizard, a pick with NaN or infinite coordinates is ignored and no message is
        // shown.
        if (lat.isFinite() && lng.isFinite()) {
            val sanitized = address.courierSanitizeField()
            uiState = uiState.copy(
                deliveryAddress = sanitized,
                deliveryLat = lat,
                deliveryLng = lng,
                addressConfirmed = sanitized,
                addressFromProfile = false,
                zoneUnavailableMessage = null,
                deliveryAddressError = null,
                submitError = null,
            )
            // A new point on the map changes the zone, so a new quote is requested.
            refreshDeliveryPrice()
        }
    }

    fun useProfileAddress() {
        if (wizard != null && uiState.pointInfo?.externalOrderEnabled == true) {
            // The wizard path reads the profile from the repository, not the copy kept in uiState,
            // and stops if no profile exists.
            val profile = authRepository.currentProfile ?: return
            wizard?.changeAddress(
                ExternalDeliveryAddress(
                    profile.effectiveDeliveryAddress.courierSanitizeField(),
                    profile.deliveryLat,
                    profile.deliveryLng,
                )
            )
            onWizardCheck()
            return
        }
        // Without the wizard, the stored profile fields are used, and only when hasProfileAddress
        // allows it.
        if (!uiState.hasProfileAddress) return
        uiState = uiState.copy(
            deliveryAddress = uiState.profileAddress,
            deliveryLat = uiState.profileLat,
            deliveryLng = uiState.profileLng,
            addressConfirmed = uiState.profileAddress,
            addressFromProfile = true,
            zoneUnavailableMessage = null,
            deliveryAddressError = null,
            submitError = null,
        )
        refreshDeliveryPrice()
    }

    fun confirmCoordinatesForAddress() {
        // Confirms the current text as matching the chosen coordinates; without a delivery point,
        // nothing happens.
        if (!uiState.hasDeliveryPoint) return
        uiState = uiState.copy(
            addressConfirmed = uiState.deliveryAddress.trim(),
            deliveryAddressError = null,
        )
    }

    fun saveAsMainAddress() {
        // Values are captured before the guard and the launch, so later edits do not change what
        // is saved.
        val address = uiState.deliveryAddress.trim()
        val lat = uiState.deliveryLat
        val lng = uiState.deliveryLng
        // isSavingMainAddress blocks a second save while one is running.
        if (!uiState.canSaveAsMainAddress || uiState.isSavingMainAddress) return
        uiState = uiState.copy(isSavingMainAddress = true)
        viewModelScope.launch(Dispatchers.IO) {
            val profile = authRepository.currentProfile
            val result = runCatching {
                // The other delivery fields are sent back from the current profile, or as empty
                // strings when there is no profile.
                authRepository.updateDeliveryAddress(
                    deliveryAddress = address,
                    deliveryLat = lat,
                    deliveryLng = lng,
                    apartment = profile?.deliveryApartment.orEmpty(),
                    entrance = profile?.deliveryEntrance.orEmpty(),
                    floor = profile?.deliveryFloor.orEmpty(),
                    intercom = profile?.deliveryIntercom.orEmpty(),
                    comment = profile?.deliveryComment.orEmpty(),
                )
            }
            launch(Dispatchers.Main) {
                // Cleared before either outcome is applied, so both paths end with saving off.
                uiState = uiState.copy(isSavingMainAddress = false)
                result
                    .onSuccess {
                        uiState = uiState.copy(
                            profileAddress = address,
                            profileLat = lat,
                            profileLng = lng,
                            addressFromProfile = true,
                            addressConfirmed = address,
                            deliveryAddressError = null,
                            submitError = null,
                        )
                    }
                    .onFailure {
                        val message = it.message.orEmpty()
                        // A no-internet failure is detected by an IOException or by the word
                        // "интернет" in the message, ignoring case.
                        val noInternet = message.contains("интернет", ignoreCase = true) ||
                            it is IOException
                        uiState = uiState.copy(
                            submitError = if (noInternet) {
                                "Без интернета адрес не сохранён в профиле. Можно продолжить заказ."
                            } else {
                                "Не получилось сохранить адрес в профиле. Можно продолжить заказ."
                            },
                        )
                    }
            }
        }
    }

    fun submitRequest(confirmedPriceTokens: Int? = null) {
        // External points always submit through the wizard call path; none of the checks below
        // apply to them.
        if (uiState.pointInfo?.externalOrderEnabled == true) {
            onWizardCall()
            return
        }
        // isSubmitting blocks a second submission while one is in flight.
        if (uiState.isSubmitting) return
        val point = uiState.pointInfo ?: return

        val recipientName = uiState.recipientName.trim()
        val recipientPhone = uiState.recipientPhone.trim()
        val deliveryAddress = uiState.deliveryAddress.trim()
        val zoneId = uiState.selectedZoneId
        val selectedZone = uiState.availableZones.firstOrNull { it.id == zoneId }
        // Every check runs without stopping early, so all field errors appear together; any error
        // stops the request.
        var error = false
        if (selectedZone?.previewError?.isNotBlank() == true) {
            uiState = uiState.copy(submitError = selectedZone?.previewError)
            error = true
        }
        if (recipientName.isBlank()) {
            uiState = uiState.copy(recipientNameError = "Укажите имя получателя")
            error = true
        }
        if (recipientPhone.isBlank()) {
            uiState = uiState.copy(recipientPhoneError = "Укажите телефон получателя")
            error = true
        }
        if (deliveryAddress.isBlank()) {
            uiState = uiState.copy(deliveryAddressError = "Укажите адрес доставки")
            error = true
        } else if (uiState.addressEditedAfterCoordinates) {
            uiState = uiState.copy(
                deliveryAddressError =
                    "Адрес изменён после выбора точки — уточните точку на карте или нажмите «Точка верна»",
            )
            error = true
        }
        // A zone-unavailable message takes priority over the message about missing coordinates or
        // zone.
        if (uiState.zoneUnavailableMessage != null) {
            uiState = uiState.copy(submitError = uiState.zoneUnavailableMessage)
            error = true
        } else if (uiState.deliveryLat == null || uiState.deliveryLng == null || zoneId == null || selectedZone == null) {
            uiState = uiState.copy(submitError = "Выберите адрес и точку на карте в зоне доставки")
            error = true
        }
        if (error) return

        val zone = ZoneId.of(uiState.serviceCityTimezone)
        var minBoundary = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        // Non-external requests get a further five minutes of margin: if the minimum is 12:30, a
        // selection of 12:32 becomes 12:35 with an adjustment notice.
        if (!point.externalOrderEnabled) minBoundary = minBoundary.plusMinutes(5)
        val scheduledAtRaw = LocalDateTime.of(uiState.selectedDate, uiState.selectedTime)
        val tooEarly = !point.externalOrderEnabled && scheduledAtRaw.isBefore(minBoundary)
        val scheduledDate = if (tooEarly) minBoundary.toLocalDate() else uiState.selectedDate
        val scheduledTime = if (tooEarly) minBoundary.toLocalTime() else uiState.selectedTime

        // The adjusted schedule is written back so the screen shows the time actually sent.
        uiState = uiState.copy(
            selectedDate = scheduledDate,
            selectedTime = scheduledTime,
            isSubmitting = true,
            submitError = null,
            scheduleAdjustedMessage = if (tooEarly) {
                "Время скорректировано — минимум ${uiState.pointMinLeadMinutes} минут от текущего момента"
            } else {
                null
            },
        )
        val scheduledFor = courierCreateFormatScheduledForIso(scheduledDate, scheduledTime, zone)

        // A blank comment is sent as null.
        val comment = uiState.customerComment.trim().ifBlank { null }
        // Zone and coordinates are captured now, so edits made during the request are not sent.
        val requestZoneId = uiState.selectedZoneId
        val requestLat = uiState.deliveryLat
        val requestLng = uiState.deliveryLng
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                CourierMobileApi.createCourierRequest(
                    userId = userId,
                    pointId = point.id,
                    scheduledFor = scheduledFor,
                    deliveryLat = requestLat,
                    deliveryLng = requestLng,
                    deliveryZoneId = requestZoneId,
                    deliveryAddress = deliveryAddress,
                    recipientName = recipientName,
                    recipientPhone = recipientPhone,
                    comment = comment,
                    confirmedPriceTokens = confirmedPriceTokens,
                )
            }
            launch(Dispatchers.Main) {
                // Submitting is cleared before the outcome, so a failure lets the user retry.
                uiState = uiState.copy(isSubmitting = false)
                result
                    .onSuccess { requestId ->
                        _events.trySend(CourierCreateEvent.NavigateToRequest(requestId))
                    }
                    .onFailure {
                        uiState = uiState.copy(submitError = it.message)
                    }
            }
        }
    }

    fun onPriceChangedConfirm() {
        // The new price is read before the dialog fields are cleared, then sent as the confirmed
        // price; if it is null, the submission carries no confirmation.
        val tokens = uiState.priceChangedToTokens
        uiState = uiState.copy(priceChangedFromTokens = null, priceChangedToTokens = null)
        submitRequest(confirmedPriceTokens = tokens)
    }

    fun onPriceChangedDismiss() {
        uiState = uiState.copy(priceChangedFromTokens = null, priceChangedToTokens = null)
    }

    fun dismissSubmitError() {
        uiState = uiState.copy(submitError = null)
    }

    fun dismissScheduleAdjustedMessage() {
        uiState = uiState.copy(scheduleAdjustedMessage = null)
    }

    private fun prefillProfile() {
        // Without a profile, the fields keep their defaults; otherwise name, phone, address, zone
        // and coordinates are filled from it, and the address is also stored as the profile
        // address for later comparison.
        val profile = authRepository.currentProfile ?: return
        val address = profile.effectiveDeliveryAddress.courierSanitizeField()
        val name = profile.fullName.courierSanitizeField()
        val phone = profile.phone.courierSanitizeField()
        uiState = uiState.copy(
            recipientName = name,
            recipientPhone = phone,
            deliveryAddress = address,
            selectedZoneId = profile.deliveryZoneId,
            deliveryLat = profile.deliveryLat,
            deliveryLng = profile.deliveryLng,
            addressConfirmed = address,
            addressFromProfile = true,
            profileAddress = address,
            profileLat = profile.deliveryLat,
            profileLng = profile.deliveryLng,
        )
    }

    private fun applyDefaultSchedule() {
        // Runs before the point loads, so it uses the default zone and lead in uiState;
        // applyPointServiceCity moves the selection forward if the point needs more lead time.
        val zone = ZoneId.of(uiState.serviceCityTimezone)
        val minDateTime = courierCreateMinScheduledDateTime(zone, uiState.pointMinLeadMinutes)
        uiState = uiState.copy(
            selectedDate = minDateTime.toLocalDate(),
            selectedTime = minDateTime.toLocalTime(),
        )
    }

    internal fun courierCreateZoneUnavailableMessage(
        quote: CourierPointZonesDto,
        zones: List<CourierDeliveryZoneDto>,
    ): String? {
        // No message is given without zone resolution data, once a zone was resolved, or while any
        // zone has addressFit equal to "allowed".
        val zoneResolution = quote.zoneResolution ?: return null
        if (quote.resolvedZoneId != null) return null
        if (zones.any { it.addressFit == "allowed" }) return null
        // Missing coordinates give no message, a zone the point does not support gets its own
        // text, and any other reason is reported as out of the delivery zone.
        return when (zoneResolution.reason) {
            "DELIVERY_ZONE_NOT_SUPPORTED_BY_POINT" -> "Эта точка не доставляет по выбранному адресу"
            "DELIVERY_COORDINATES_REQUIRED" -> null
            else -> "Адрес вне зоны доставки — выберите другой адрес"
        }
    }

    /**
     * Passes application, userId and pointId into each view model it creates.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val pointId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The unchecked cast is suppressed because this factory builds one type for whatever class
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CourierCreateViewModel(application, userId, pointId) as T
        }
    }

    companion object {
        /**
         * Shared patterns for day and month, hours and minutes, and a full date with time.
         */
        val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")
        val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val deadlineDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy в HH:mm")
    }
}
