/*
 * Runs a screen where a signed-in user builds a courier delivery request for one pickup point. It
 * reads the user and point ids from the intent and loads the point on a background thread. The
 * user then picks a date, a time slot, a delivery zone and an address, and submits. Every schedule
 * change goes through renderSchedule, which redraws the schedule and deadline and then calls
 * refreshDeliveryPrice to fetch zone quotes for that time. The date and time are held as local
 * values read in the point's service-city timezone, and are kept no earlier than the current time
 * plus the point's minimum lead. On submit the point and zones are fetched again, the user
 * confirms if the quoted price has moved, and only then is the request created. Network work runs
 * on plain threads, and its results are applied on the UI thread.
 */
package com.selnenix.vl

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * All form state lives in plain fields and is rebuilt in onCreate from the intent, the stored
 * profile and the network. Nothing is written to or read from the saved instance bundle here.
 */
class CourierCreateRequestActivity : AppCompatActivity() {

    companion object {
        /**
         * The launch of the request screen after a successful submit uses the same literal key
         * string for the user id.
         */
        const val EXTRA_USER_ID = "courier_user_id"
        const val EXTRA_POINT_ID = "courier_point_id"
        /**
         * The ready-until deadline is the scheduled time plus this offset. For example, 14:00
         * gives 15:15, and 23:30 gives 00:45 on the next day, which is why renderSchedule formats
         * the date of the window end as well.
         */
        private const val DEADLINE_OFFSET_MINUTES = 75L
        /**
         * The date wheel offers this many consecutive days, starting at the date of the earliest
         * allowed time and counting it as index 0, so indices run 0 to 13.
         */
        private const val DATE_PICKER_DAYS_RANGE = 14
        /**
         * Extra margin added to the minimum only when submitting. A time that was valid when
         * picked but now lies within five minutes of the lead boundary is moved forward before the
         * request is sent.
         */
        private const val SUBMIT_GUARD_MINUTES = 5L
        /**
         * The time wheel offers slots on multiples of this step: :00, :05, ... :55, with 23:55 as
         * the last slot of a day.
         */
        private const val TIME_PICKER_MINUTE_STEP = 5
    }

    /**
     * Created on first use, which is prefillProfile during onCreate, so the activity context is
     * ready by then.
     */
    private val authRepository by lazy { CourierFlowSupport.authRepository(this) }
    /**
     * Both formatters are used only for text on screen; values sent to the server use ISO offset
     * format instead.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * A value of 0 or less means no usable id; onCreate and submitRequest both check for that.
     */
    private var userId: Int = 0
    private var pointId: Int = 0
    /**
     * Stays null until a point fetch succeeds. While it is null, submitRequest does nothing and
     * refreshDeliveryPrice shows the price as unavailable.
     */
    private var point: CourierPointDetailDto? = null
    /**
     * Stops loadPoint from starting a second fetch while one is in flight, for example on repeated
     * retry taps.
     */
    private var isLoading: Boolean = false
    private var serviceCityName: String? = null
    /**
     * Starts as the fallback zone until a point supplies its own. It decides what "now" means in
     * minScheduledDateTime and the offset written into the ISO timestamps.
     */
    private var serviceCityTimezone: ZoneId = ZoneId.of("Europe/Moscow")
    /**
     * Lead used before the point loads. It is replaced by the point's minLeadMinutes, or by a
     * minimum parsed from a server error after a failed create.
     */
    private var pointMinLeadMinutes: Int = 45
    /**
     * Holds the zones from the last successful quote. renderZoneSelection moves a missing or null
     * selectedZoneId to the first zone whenever this list is non-empty.
     */
    private var availableZones: List<CourierDeliveryZoneDto> = emptyList()
    private var selectedZoneId: Int? = null

    /**
     * Both are replaced by applyDefaultSchedule in onCreate before anything reads them.
     */
    private var selectedDate: LocalDate = LocalDate.now()
    private var selectedTime: LocalTime = LocalTime.now()

    private lateinit var statusText: TextView
    private lateinit var pointText: TextView
    private lateinit var recipientNameInput: TextView
    private lateinit var recipientPhoneInput: TextView
    private lateinit var serviceCityText: TextView
    private lateinit var zoneText: TextView
    private lateinit var deliveryAddressInput: TextView
    private lateinit var editAddressButton: View
    private lateinit var pickZoneButton: View
    private lateinit var commentInput: EditText
    private lateinit var scheduleText: TextView
    private lateinit var scheduleHintText: TextView
    private lateinit var deadlineText: TextView
    private lateinit var deliveryPriceText: TextView
    private lateinit var submitButton: Button
    private lateinit var pickDateButton: View
    private lateinit var pickTimeButton: View
    /**
     * The price shown to the user. At submit it is compared with a fresh quote to decide whether a
     * confirmation is needed; null means there was no successful quote to compare against.
     */
    private var quotedDeliveryPriceTokens: Int? = null
    /**
     * The point's base price from the last quote. It is used when no zone is selected or the
     * selected zone has no preview price.
     */
    private var quotedBasePriceTokens: Int? = null
    /**
     * Bumped by every refreshDeliveryPrice call. A response is applied only if its captured number
     * still equals this field, so only the newest quote updates the screen.
     */
    private var deliveryPriceRequestVersion: Int = 0
    /**
     * One animator is created lazily and reused across quotes.
     */
    private var deliveryPriceLoadingAnimator: ValueAnimator? = null
    private lateinit var contentScroll: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingProgress: View
    private lateinit var loadingText: TextView
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_courier_create_request)
        WindowInsetsHelper.applyToContentRoot(this, true)

        userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        // Negative ids are turned into 0 so that the single "<= 0" check below covers them.
        pointId = intent.getIntExtra(EXTRA_POINT_ID, 0).coerceAtLeast(0)

        statusText = findViewById(R.id.courierCreateRequestStatus)
        pointText = findViewById(R.id.courierCreateRequestPoint)
        recipientNameInput = findViewById(R.id.courierCreateRequestRecipientName)
        recipientPhoneInput = findViewById(R.id.courierCreateRequestRecipientPhone)
        serviceCityText = findViewById(R.id.courierCreateRequestServiceCity)
        zoneText = findViewById(R.id.courierCreateRequestZoneValue)
        deliveryAddressInput = findViewById(R.id.courierCreateRequestDeliveryAddress)
        editAddressButton = findViewById(R.id.courierCreateRequestEditAddressBtn)
        pickZoneButton = findViewById(R.id.courierCreateRequestPickZoneBtn)
        commentInput = findViewById(R.id.courierCreateRequestComment)
        scheduleText = findViewById(R.id.courierCreateRequestScheduleValue)
        scheduleHintText = findViewById(R.id.courierCreateRequestScheduleHint)
        deadlineText = findViewById(R.id.courierCreateRequestDeadlineValue)
        deliveryPriceText = findViewById(R.id.courierCreateRequestDeliveryPrice)
        submitButton = findViewById(R.id.courierCreateRequestSubmitBtn)
        pickDateButton = findViewById(R.id.courierCreateRequestPickDateBtn)
        pickTimeButton = findViewById(R.id.courierCreateRequestPickTimeBtn)

        contentScroll = findViewById(R.id.courierCreateRequestContentScroll)
        loadingOverlay = findViewById(R.id.courierCreateRequestLoadingOverlay)
        loadingProgress = findViewById(R.id.courierCreateRequestLoadingProgress)
        loadingText = findViewById(R.id.courierCreateRequestLoadingText)
        retryButton = findViewById(R.id.courierCreateRequestRetryBtn)

        findViewById<View>(R.id.courierCreateRequestBack).setOnClickListener { finish() }
        pickDateButton.setOnClickListener { showDatePicker() }
        pickTimeButton.setOnClickListener { showTimePicker() }
        editAddressButton.setOnClickListener { showEditDeliveryAddressDialog() }
        pickZoneButton.setOnClickListener { showZonePicker() }
        submitButton.setOnClickListener { submitRequest() }
        retryButton.setOnClickListener { loadPoint() }

        // These run before any network call so the screen first shows the default lead and
        // timezone. Because point is still null, the renderSchedule call at the end resets the
        // zones and shows the price as unavailable.
        applyDefaultSchedule()
        prefillProfile()
        renderServiceCity()
        renderZoneSelection()
        renderScheduleHint()
        renderSchedule()

        // Without a user the screen stops here and shows the error overlay with the retry button,
        // and no request is made.
        if (userId <= 0) {
            val authError = getString(R.string.courier_auth_required)
            showLoadError(authError)
            submitButton.isEnabled = false
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }
        if (pointId <= 0) {
            val invalidPointError = getString(R.string.courier_bad_point)
            showLoadError(invalidPointError)
            submitButton.isEnabled = false
            return
        }
        loadPoint()
    }

    override fun onPause() {
        // The animator repeats forever and stops only when cancelled, so it is cancelled when the
        // screen leaves the foreground. Nothing restarts it on resume.
        stopDeliveryPriceLoadingAnimation()
        super.onPause()
    }

    /**
     * Fills only fields that are still blank, so text already on screen is kept. Each value passes
     * through sanitizeField, and the method does nothing if there is no stored profile.
     */
    private fun prefillProfile() {
        val profile = authRepository.getCurrentProfile() ?: return
        if (recipientNameInput.text.isNullOrBlank()) {
            recipientNameInput.text = sanitizeName(profile.fullName)
        }
        if (recipientPhoneInput.text.isNullOrBlank()) {
            recipientPhoneInput.text = sanitizeField(profile.phone)
        }
        if (deliveryAddressInput.text.isNullOrBlank()) {
            deliveryAddressInput.text = sanitizeField(profile.deliveryAddress)
        }
    }

    private fun loadPoint() {
        if (isLoading) {
            return
        }
        // The flag is set on the UI thread before the worker starts and cleared on the UI thread
        // when the result arrives, so the retry guard sees a consistent value.
        isLoading = true
        showLoading()

        Thread {
            val result = runCatching { CourierMobileApi.fetchPointById(userId, pointId) }

            runOnUiThread {
                // Cleared before the result is handled so the retry button works again after a
                // failure.
                isLoading = false
                result.onSuccess { detail ->
                    point = detail
                    // point is assigned just before this call so that renderSchedule, reached
                    // through applyPointServiceCity, sees a loaded point and starts a zone quote
                    // with the point's timezone and lead.
                    applyPointServiceCity(detail)
                    pointText.text = getString(
                        R.string.courier_create_request_point_value,
                        detail.title,
                        detail.address
                    )
                    // An unavailable point still shows its content, but the form stays disabled
                    // and the status line explains why.
                    setFormEnabled(detail.isAvailable)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = if (detail.isAvailable) View.GONE else View.VISIBLE
                    if (!detail.isAvailable) {
                        // The point's own note is preferred, then its label, then a generic
                        // unavailable message.
                        statusText.text = detail.availabilityNote
                            ?: detail.availabilityLabel
                                ?: getString(R.string.courier_point_unavailable)
                    }
                    showContent()
                }
                result.onFailure { error ->
                    showLoadError(CourierErrorUi.message(this, error))
                    setFormEnabled(false)
                }
            }
        }.start()
    }

    /**
     * Only the comment, picker, address-edit, zone and submit controls are toggled here; the
     * recipient name, phone and address views are not touched.
     */
    private fun setFormEnabled(enabled: Boolean) {
        commentInput.isEnabled = enabled
        pickDateButton.isEnabled = enabled
        pickTimeButton.isEnabled = enabled
        editAddressButton.isEnabled = enabled
        pickZoneButton.isEnabled = enabled
        submitButton.isEnabled = enabled
    }

    private fun showDatePicker() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_courier_pick_date, null)
        val wheel = sheetView.findViewById<NumberPicker>(R.id.courierPickDateWheel)
        val cancel = sheetView.findViewById<Button>(R.id.courierPickDateCancelBtn)
        val apply = sheetView.findViewById<Button>(R.id.courierPickDateApplyBtn)

        // The dates start from the date of the earliest allowed time, so past days never appear.
        // Labels mark today and tomorrow as seen in the service-city timezone.
        val values = buildScheduleDates()
        val labels = values
            .map { formatDateOption(it) }
            .toTypedArray()

        wheel.minValue = 0
        wheel.maxValue = labels.lastIndex
        wheel.displayedValues = labels
        wheel.wrapSelectorWheel = false
        // If the current date is not in the list, for example because the minimum has moved past
        // it, the wheel starts at the first entry.
        wheel.value = values.indexOf(selectedDate).let { if (it >= 0) it else 0 }

        cancel.setOnClickListener { dialog.dismiss() }
        apply.setOnClickListener {
            selectedDate = values[wheel.value]
            // Picking today can leave the time earlier than allowed; the clamp then moves both
            // date and time to the minimum before redrawing.
            ensureScheduleNotEarlierThanMinimum()
            renderSchedule()
            dialog.dismiss()
        }

        dialog.setContentView(sheetView)
        dialog.show()
    }

    private fun showTimePicker() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_courier_pick_time, null)
        val hourWheel = sheetView.findViewById<NumberPicker>(R.id.courierPickHourWheel)
        val minuteWheel = sheetView.findViewById<NumberPicker>(R.id.courierPickMinuteWheel)
        val cancel = sheetView.findViewById<Button>(R.id.courierPickTimeCancelBtn)
        val apply = sheetView.findViewById<Button>(R.id.courierPickTimeApplyBtn)

        // The list is empty when the earliest allowed time on the chosen date falls after 23:55.
        // The sheet is then not shown and the reason appears in the status line.
        val availableTimes = buildAvailableTimesForSelectedDate()
        if (availableTimes.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_create_request_time_not_available)
            return
        }

        // Hours come from an ascending slot list, so distinct keeps them in order. For example,
        // slots 10:50 to 23:55 give hour labels "10" to "23".
        val hourValues = availableTimes
            .map { String.format("%02d", it.hour) }
            .distinct()
            .toTypedArray()
        hourWheel.minValue = 0
        hourWheel.maxValue = hourValues.lastIndex
        hourWheel.displayedValues = hourValues
        hourWheel.wrapSelectorWheel = false
        // Starts on the slot closest to the current time by seconds of day. With selectedTime
        // 14:03 and slots 14:00 and 14:05, the differences are 180 and 120 seconds, so 14:05 is
        // chosen; on a tie the earlier slot wins.
        val defaultTime = availableTimes.minByOrNull {
            kotlin.math.abs(it.toSecondOfDay() - selectedTime.toSecondOfDay())
        } ?: availableTimes.first()
        hourWheel.value = hourValues.indexOf(String.format("%02d", defaultTime.hour)).coerceAtLeast(0)
        bindMinutesForHour(availableTimes, minuteWheel, defaultTime.hour, defaultTime.minute)
        // Changing the hour rebuilds the minute labels for that hour and resets the minute wheel
        // to its first entry, because no target is passed.
        hourWheel.setOnValueChangedListener { _, _, newVal ->
            val hour = hourValues[newVal].toInt()
            bindMinutesForHour(availableTimes, minuteWheel, hour)
        }

        cancel.setOnClickListener { dialog.dismiss() }
        apply.setOnClickListener {
            val hour = hourValues[hourWheel.value].toInt()
            // The minute is read from the label text, not the wheel index, because the first hour
            // of a day can start at a minute other than 00.
            val minute = minuteWheel.displayedValues[minuteWheel.value].toInt()
            selectedTime = LocalTime.of(hour, minute)
            // Time may have passed while the sheet was open, so the choice is clamped again
            // against the current minimum.
            ensureScheduleNotEarlierThanMinimum()
            renderSchedule()
            dialog.dismiss()
        }

        dialog.setContentView(sheetView)
        dialog.show()
    }

    /**
     * Fills the minute wheel with the distinct minutes that exist for one hour in the slot list,
     * and selects the target minute when it is given and present.
     */
    private fun bindMinutesForHour(times: List<LocalTime>, wheel: NumberPicker, hour: Int, target: Int? = null) {
        val minutes = times
            .filter { it.hour == hour }
            .map { it.minute }
            .distinct()
        val minuteLabels = minutes.map { String.format("%02d", it) }.toTypedArray()
        // The labels are cleared before the range changes, so the previous label array, which may
        // be shorter, is not in place while maxValue grows.
        wheel.displayedValues = null
        wheel.minValue = 0
        wheel.maxValue = minuteLabels.lastIndex
        wheel.displayedValues = minuteLabels
        wheel.wrapSelectorWheel = false
        // If the target is not present, indexOf gives -1 and the wheel falls back to index 0. For
        // example, a target of 35 among minutes 20, 25, 30, 35 selects index 3.
        wheel.value = target?.let { minutes.indexOf(it).coerceAtLeast(0) } ?: 0
    }

    /**
     * The deadline is computed as a plain local date and time with no zone conversion, so what is
     * shown is the service-city wall-clock time. The method ends with a new price quote, so every
     * schedule change triggers a network call.
     */
    private fun renderSchedule() {
        val scheduledAtLocal = LocalDateTime.of(selectedDate, selectedTime)
        val windowEndLocal = scheduledAtLocal.plusMinutes(DEADLINE_OFFSET_MINUTES)
        renderScheduleHint()
        scheduleText.text = getString(
            R.string.courier_create_request_schedule_value,
            selectedDate.format(dateFormatter),
            selectedTime.format(timeFormatter)
        )
        deadlineText.text = getString(
            R.string.courier_create_request_deadline_value,
            windowEndLocal.toLocalDate().format(dateFormatter),
            windowEndLocal.toLocalTime().format(timeFormatter)
        )
        refreshDeliveryPrice()
    }

    private fun renderScheduleHint() {
        scheduleHintText.text = getString(
            R.string.courier_create_request_schedule_hint,
            resolveMinLeadMinutes()
        )
    }

    /**
     * Shows the zone line in one of two forms: a no-zones text with the base price (0 if no quote
     * has succeeded yet), or "title - mode - price" for the selected zone. It also writes back
     * selectedZoneId, moving it to the first zone when the stored id is absent.
     */
    private fun renderZoneSelection() {
        if (availableZones.isEmpty()) {
            val basePriceFallback = quotedBasePriceTokens ?: 0
            zoneText.text = getString(
                R.string.courier_create_request_zone_value_no_zones,
                basePriceFallback
            )
            return
        }
        val selectedZone = availableZones.firstOrNull { it.id == selectedZoneId }
            ?: availableZones.firstOrNull()
        selectedZoneId = selectedZone?.id

        if (selectedZone == null) {
            zoneText.text = getString(R.string.courier_create_request_zone_value_not_selected)
            return
        }

        // The tariff mode is trimmed and upper-cased before matching, so " fixed " counts as
        // FIXED. A null or unknown mode falls through to the coefficient label.
        val modeText = when (selectedZone.tariffMode?.trim()?.uppercase()) {
            "FIXED" -> getString(R.string.courier_zone_mode_fixed)
            "DISTANCE" -> getString(R.string.courier_zone_mode_distance)
            else -> getString(R.string.courier_zone_mode_coefficient)
        }
        val zoneTitle = selectedZone.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
        // Any non-blank previewError replaces the price with an error text, and a missing preview
        // price is shown as 0.
        val priceText = if (selectedZone.previewError.isNullOrBlank()) {
            getString(R.string.courier_create_request_zone_value_price, selectedZone.previewPriceTokens ?: 0)
        } else {
            getString(R.string.courier_create_request_zone_value_error)
        }
        zoneText.text = "$zoneTitle - $modeText - $priceText"
    }

    /**
     * Lets the user pick a zone from the last quote in a single-choice dialog. Picking one updates
     * the zone line and the price text straight away from that quote, without a new request.
     */
    private fun showZonePicker() {
        val zones = availableZones
        if (zones.isEmpty()) {
            Toast.makeText(this, getString(R.string.courier_create_request_zone_empty_list), Toast.LENGTH_SHORT).show()
            return
        }

        // Labels are built the same way as in renderZoneSelection, so the dialog rows match the
        // zone line on screen.
        val labels = zones.map { zone ->
            val zoneTitle = zone.title?.trim().orEmpty().ifBlank { getString(R.string.courier_zone_title_default) }
            val modeText = when (zone.tariffMode?.trim()?.uppercase()) {
                "FIXED" -> getString(R.string.courier_zone_mode_fixed)
                "DISTANCE" -> getString(R.string.courier_zone_mode_distance)
                else -> getString(R.string.courier_zone_mode_coefficient)
            }
            val priceText = if (zone.previewError.isNullOrBlank()) {
                getString(R.string.courier_create_request_zone_value_price, zone.previewPriceTokens ?: 0)
            } else {
                getString(R.string.courier_create_request_zone_value_error)
            }
            "$zoneTitle - $modeText - $priceText"
        }.toTypedArray()

        // If no zone is selected or the id is no longer in the list, the first row is pre-checked.
        val selectedIndex = zones.indexOfFirst { it.id == selectedZoneId }.let { if (it >= 0) it else 0 }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.courier_create_request_zone_picker_title))
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                val zone = zones.getOrNull(which)
                selectedZoneId = zone?.id
                // A zone without a preview price falls back to the base price, the same rule
                // refreshDeliveryPrice uses.
                quotedDeliveryPriceTokens = zone?.previewPriceTokens ?: quotedBasePriceTokens
                renderZoneSelection()
                if (zone != null && zone.previewError.isNullOrBlank().not()) {
                    // A zone with a preview error gets the same text color and unavailable message
                    // as a failed quote.
                    deliveryPriceText.setTextColor(Color.parseColor("#B42318"))
                    deliveryPriceText.text = getString(R.string.courier_create_request_delivery_price_unavailable)
                } else {
                    deliveryPriceText.setTextColor(Color.parseColor("#1F2937"))
                    deliveryPriceText.text = getString(
                        R.string.courier_create_request_delivery_price_value,
                        quotedDeliveryPriceTokens ?: 0
                    )
                }
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.courier_dialog_close), null)
            .show()
    }

    /**
     * Fetches zone quotes for the point at the currently selected time and applies them to the
     * zone line and price text, with a pulsing background while the request is pending.
     */
    private fun refreshDeliveryPrice() {
        val currentPoint = point
        // With no user or no loaded point there is nothing to quote. All quote state is cleared so
        // that stale zones cannot be submitted.
        if (userId <= 0 || currentPoint == null || currentPoint.id <= 0) {
            quotedDeliveryPriceTokens = null
            quotedBasePriceTokens = null
            availableZones = emptyList()
            selectedZoneId = null
            renderZoneSelection()
            stopDeliveryPriceLoadingAnimation()
            deliveryPriceText.setTextColor(Color.parseColor("#475467"))
            deliveryPriceText.text = getString(R.string.courier_create_request_delivery_price_unavailable)
            return
        }

        val requestVersion = ++deliveryPriceRequestVersion
        deliveryPriceText.setTextColor(Color.parseColor("#16A34A"))
        deliveryPriceText.text = getString(R.string.courier_create_request_delivery_price_loading)
        startDeliveryPriceLoadingAnimation()
        // The timestamp is taken now, on the UI thread, so the quote matches the schedule at the
        // moment of the call even if the user changes it before the response arrives.
        val scheduledForIso = formatScheduledForIsoForRequest()

        Thread {
            val result = runCatching {
                CourierMobileApi.fetchPointZones(
                    userId = userId,
                    pointId = currentPoint.id,
                    scheduledFor = scheduledForIso
                )
            }

            runOnUiThread {
                // Ignore responses superseded by a newer price request
                if (requestVersion != deliveryPriceRequestVersion) {
                    return@runOnUiThread
                }
                result.onSuccess { zoneResult ->
                    quotedBasePriceTokens = zoneResult.basePriceTokens.coerceAtLeast(0)
                    availableZones = zoneResult.items
                    // A previous choice is kept only if the new list still offers it. Otherwise
                    // the first zone marked universal is chosen, or failing that the first zone.
                    // For example, if id 7 has gone, the universal zone takes its place.
                    if (selectedZoneId != null && availableZones.none { it.id == selectedZoneId }) {
                        selectedZoneId = null
                    }
                    if (selectedZoneId == null && availableZones.isNotEmpty()) {
                        selectedZoneId = (availableZones.firstOrNull { it.isUniversal } ?: availableZones.firstOrNull())?.id
                    }
                    val selectedZone = availableZones.firstOrNull { it.id == selectedZoneId }
                    // The shown price is the selected zone's preview, or the base price when there
                    // is no selection or the zone has no preview.
                    quotedDeliveryPriceTokens = selectedZone?.previewPriceTokens ?: quotedBasePriceTokens
                    renderZoneSelection()
                    renderScheduleHint()
                    if (selectedZone != null && selectedZone.previewError.isNullOrBlank().not()) {
                        deliveryPriceText.text = getString(R.string.courier_create_request_delivery_price_unavailable)
                        stopDeliveryPriceLoadingAnimation()
                        deliveryPriceText.setTextColor(Color.parseColor("#B42318"))
                    } else {
                        deliveryPriceText.text = getString(
                            R.string.courier_create_request_delivery_price_value,
                            quotedDeliveryPriceTokens ?: 0
                        )
                        stopDeliveryPriceLoadingAnimation()
                        deliveryPriceText.setTextColor(Color.parseColor("#1F2937"))
                    }
                }
                // On failure the zones and selection are cleared. submitRequest then finds no
                // selected zone and sends a null zone id.
                result.onFailure {
                    quotedDeliveryPriceTokens = null
                    quotedBasePriceTokens = null
                    availableZones = emptyList()
                    selectedZoneId = null
                    renderZoneSelection()
                    stopDeliveryPriceLoadingAnimation()
                    deliveryPriceText.setTextColor(Color.parseColor("#B42318"))
                    deliveryPriceText.text = getString(R.string.courier_create_request_delivery_price_unavailable)
                }
            }
        }.start()
    }

    /**
     * Pulses the price text background tint between two colors, taking 1300 ms each way and
     * reversing forever.
     */
    private fun startDeliveryPriceLoadingAnimation() {
        val fromColor = Color.parseColor("#FFFFFF")
        val toColor = Color.parseColor("#ECF2FF")
        // The animator is built only once. Later calls reuse it, so at most one update listener is
        // ever attached.
        val animator = deliveryPriceLoadingAnimator ?: ValueAnimator.ofObject(
            ArgbEvaluator(),
            fromColor,
            toColor
        ).apply {
            duration = 1300L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { valueAnimator ->
                val animatedColor = valueAnimator.animatedValue as? Int ?: return@addUpdateListener
                deliveryPriceText.backgroundTintList = ColorStateList.valueOf(animatedColor)
            }
        }.also {
            deliveryPriceLoadingAnimator = it
        }

        // After cancel, isStarted is false, so the next quote starts the same animator again. A
        // call made while it is already running leaves it untouched.
        if (!animator.isStarted) {
            animator.start()
        }
    }

    private fun stopDeliveryPriceLoadingAnimation() {
        // The animator is cancelled and then the tint is removed, so the background returns to its
        // normal drawable instead of staying at the last animated color.
        deliveryPriceLoadingAnimator?.cancel()
        deliveryPriceText.backgroundTintList = null
    }

    /**
     * Validates the form, then on a worker thread fetches the point and zones again, checks the
     * price and creates the request. confirmedPriceTokens is the price the user accepted in the
     * price-changed dialog, and is null for a normal tap.
     */
    private fun submitRequest(confirmedPriceTokens: Int? = null) {
        if (point == null) return
        if (userId <= 0) {
            CourierFlowSupport.showAuthRequiredDialog(this)
            return
        }
        val recipientName = recipientNameInput.text?.toString().orEmpty().trim()
        val recipientPhone = recipientPhoneInput.text?.toString().orEmpty().trim()
        val deliveryAddress = deliveryAddressInput.text?.toString().orEmpty().trim()
        // A blank comment is sent as null rather than as an empty string.
        val comment = commentInput.text?.toString().orEmpty().trim().ifBlank { null }
        val selectedZone = availableZones.firstOrNull { it.id == selectedZoneId }
        // A zone with a preview error blocks the submit before any field is checked, and the
        // server's error text is shown as given.
        if (selectedZone != null && selectedZone.previewError.isNullOrBlank().not()) {
            statusText.visibility = View.VISIBLE
            statusText.text = selectedZone.previewError
            return
        }

        if (recipientName.isBlank()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_validation_recipient_name)
            return
        }
        if (recipientPhone.isBlank()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_validation_recipient_phone)
            return
        }
        if (deliveryAddress.isBlank()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.courier_validation_delivery_address)
            return
        }

        // Moves a time that is too close to now and lets the submit continue with a note. With a
        // lead of 45 and a current time of 12:00:20, the minimum is 12:46 (rounded up) and the
        // guard makes it 12:51, so a chosen 12:50 becomes 12:51.
        val schedulePushed = ensureScheduleNotEarlierThanMinimumForSubmit()
        if (schedulePushed) {
            // Redrawing also starts a new background quote, which can update the zone fields while
            // the submit thread runs.
            renderSchedule()
            statusText.visibility = View.VISIBLE
            statusText.text = getString(
                R.string.courier_create_request_schedule_adjusted,
                resolveMinLeadMinutes()
            )
        }
        // Both timestamps are built after the possible push, so the server gets the adjusted time.
        // The ready-until value is the scheduled time plus the deadline offset in the same zone.
        val scheduledAtLocal = LocalDateTime.of(selectedDate, selectedTime)
        val scheduledForIso = formatScheduledForIsoForRequest()
        val readyUntilIso = ZonedDateTime.of(
            scheduledAtLocal.plusMinutes(DEADLINE_OFFSET_MINUTES),
            serviceCityTimezone
        ).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        // The status line is hidden only if no adjustment note was just written to it.
        if (!schedulePushed) {
            statusText.visibility = View.GONE
        }
        // The form is disabled for the whole round trip so a second tap cannot start a parallel
        // submit; each failure path below turns it back on.
        setFormEnabled(false)
        submitButton.text = getString(R.string.courier_loading)

        Thread {
            // The point is fetched again so that a point that closed since the screen loaded is
            // caught before creating the request.
            val refreshedPointResult = runCatching { CourierMobileApi.fetchPointById(userId, pointId) }
            val refreshedPointError = refreshedPointResult.exceptionOrNull()
            if (refreshedPointError != null) {
                runOnUiThread {
                    // Controls come back only if the last known point was available.
                    setFormEnabled(point?.isAvailable == true)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, refreshedPointError)
                }
                return@Thread
            }

            val refreshedPoint = refreshedPointResult.getOrThrow()
            // The point has become unavailable: the screen switches to the fresh point data and
            // the form stays disabled.
            if (!refreshedPoint.isAvailable) {
                runOnUiThread {
                    point = refreshedPoint
                    applyPointServiceCity(refreshedPoint)
                    pointText.text = getString(
                        R.string.courier_create_request_point_value,
                        refreshedPoint.title,
                        refreshedPoint.address
                    )
                    setFormEnabled(false)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = View.VISIBLE
                    statusText.text = refreshedPoint.availabilityNote
                        ?: refreshedPoint.availabilityLabel
                            ?: getString(R.string.courier_point_became_unavailable)
                }
                return@Thread
            }

            // Zones are fetched again with the same scheduled time that will be sent to
            // createRequest, so the compared price is the one for that time.
            val refreshedZonesResult = runCatching {
                CourierMobileApi.fetchPointZones(
                    userId = userId,
                    pointId = refreshedPoint.id,
                    scheduledFor = scheduledForIso
                )
            }
            val refreshedZonesError = refreshedZonesResult.exceptionOrNull()
            if (refreshedZonesError != null) {
                runOnUiThread {
                    point = refreshedPoint
                    applyPointServiceCity(refreshedPoint)
                    pointText.text = getString(
                        R.string.courier_create_request_point_value,
                        refreshedPoint.title,
                        refreshedPoint.address
                    )
                    setFormEnabled(point?.isAvailable == true)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = View.VISIBLE
                    statusText.text = CourierErrorUi.message(this, refreshedZonesError)
                }
                return@Thread
            }

            val refreshedZonesData = refreshedZonesResult.getOrThrow()
            val refreshedZones = refreshedZonesData.items
            // The selection is looked up by id in the fresh list. If the zone is gone this is
            // null, and the price check below uses the base price.
            val refreshedSelectedZone = refreshedZones.firstOrNull { it.id == selectedZoneId }
            if (refreshedSelectedZone != null && refreshedSelectedZone.previewError.isNullOrBlank().not()) {
                runOnUiThread {
                    availableZones = refreshedZones
                    quotedBasePriceTokens = refreshedZonesData.basePriceTokens
                    renderZoneSelection()
                    setFormEnabled(point?.isAvailable == true)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = View.VISIBLE
                    statusText.text = refreshedSelectedZone.previewError
                }
                return@Thread
            }

            // priceChanged needs a prior quote, a different fresh price, and a fresh price that
            // differs from the one just confirmed. For example, quoted 300 and fresh 350 shows the
            // dialog; confirming sends 350 again. If the next fetch says 360, that differs from
            // both and the dialog appears again.
            val currentPriceTokens = quotedDeliveryPriceTokens
            val refreshedPriceTokens = refreshedSelectedZone?.previewPriceTokens ?: refreshedZonesData.basePriceTokens
            val priceChanged = currentPriceTokens != null &&
                refreshedPriceTokens != currentPriceTokens &&
                confirmedPriceTokens != refreshedPriceTokens
            runOnUiThread {
                availableZones = refreshedZones
                quotedBasePriceTokens = refreshedZonesData.basePriceTokens
            }
            if (priceChanged) {
                // currentPriceTokens is never null when priceChanged is true, so the old price
                // shown is always the previous quote.
                val oldPriceTokens = currentPriceTokens ?: refreshedPriceTokens
                runOnUiThread {
                    point = refreshedPoint
                    applyPointServiceCity(refreshedPoint)
                    availableZones = refreshedZones
                    quotedBasePriceTokens = refreshedZonesData.basePriceTokens
                    quotedDeliveryPriceTokens = refreshedPriceTokens
                    renderZoneSelection()
                    pointText.text = getString(
                        R.string.courier_create_request_point_value,
                        refreshedPoint.title,
                        refreshedPoint.address
                    )
                    // Enabling unconditionally matches the check above, which has already
                    // confirmed the fresh point is available.
                    setFormEnabled(true)
                    submitButton.text = getString(R.string.courier_create_request_submit)
                    statusText.visibility = View.VISIBLE
                    statusText.text = getString(R.string.courier_conditions_updated)
                    // Confirming in this dialog runs the whole submit again, including the new
                    // fetches, with the accepted price passed in.
                    showPriceChangedDialog(oldPriceTokens, refreshedPriceTokens)
                }
                return@Thread
            }

            // selectedZoneId may be null here, for example after a failed quote, and is sent as
            // is.
            val createResult = runCatching {
                CourierMobileApi.createRequest(
                    userId = userId,
                    pointId = refreshedPoint.id,
                    deliveryAddress = deliveryAddress,
                    scheduledFor = scheduledForIso,
                    readyUntil = readyUntilIso,
                    recipientName = recipientName,
                    recipientPhone = recipientPhone,
                    comment = comment,
                    deliveryZoneId = selectedZoneId
                )
            }

            runOnUiThread {
                createResult.onSuccess { created ->
                    point = refreshedPoint
                    Toast.makeText(this, getString(R.string.courier_request_created), Toast.LENGTH_SHORT).show()
                    startActivity(
                        Intent(this, CourierRequestActivity::class.java)
                            .putExtra("courier_user_id", userId)
                            .putExtra("courier_request_id", created.id)
                    )
                    finish()
                }
                createResult.onFailure { error ->
                    val httpError = error as? CourierMobileApiHttpException
                    val serverMinLead = parseServerMinLeadMinutes(httpError?.responseBody)
                    if (serverMinLead != null) {
                        pointMinLeadMinutes = serverMinLead.coerceAtLeast(0)
                        ensureScheduleNotEarlierThanMinimumForSubmit()
                        renderSchedule()
                        setFormEnabled(point?.isAvailable == true)
                        submitButton.text = getString(R.string.courier_create_request_submit)
                        statusText.visibility = View.VISIBLE
                        statusText.text = getString(R.string.courier_create_request_schedule_adjusted, pointMinLeadMinutes)
                    } else {
                        setFormEnabled(point?.isAvailable == true)
                        submitButton.text = getString(R.string.courier_create_request_submit)
                        statusText.visibility = View.VISIBLE
                        statusText.text = CourierErrorUi.message(this, error)
                    }
                }
            }
        }.start()
    }

    /**
     * Shows the old and new prices. Only the positive action does anything, and it restarts
     * submitRequest with the new price marked as confirmed.
     */
    private fun showPriceChangedDialog(oldPriceTokens: Int, newPriceTokens: Int) {
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.courier_price_changed_confirm_title),
            message = getString(R.string.courier_price_changed_confirm_message, oldPriceTokens, newPriceTokens),
            positiveLabel = getString(R.string.account_access_continue),
            negativeLabel = getString(R.string.courier_dialog_close),
            onPositive = { submitRequest(confirmedPriceTokens = newPriceTokens) }
        )
    }

    private fun showLoading() {
        loadingOverlay.visibility = View.VISIBLE
        // INVISIBLE rather than GONE, so the content keeps its layout size while the overlay
        // covers it.
        contentScroll.visibility = View.INVISIBLE
        loadingProgress.visibility = View.VISIBLE
        loadingText.text = getString(R.string.courier_loading)
        retryButton.visibility = View.GONE
    }

    private fun showContent() {
        loadingOverlay.visibility = View.GONE
        contentScroll.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    private fun showLoadError(message: String) {
        loadingOverlay.visibility = View.VISIBLE
        contentScroll.visibility = View.INVISIBLE
        loadingProgress.visibility = View.GONE
        // A blank error message is replaced with the generic network error text.
        loadingText.text = message.ifBlank { getString(R.string.courier_network_error) }
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Edits the stored profile's delivery address in a dialog. The save runs on a worker thread,
     * and on success the form shows the address read back from the profile, not the raw typed
     * text.
     */
    private fun showEditDeliveryAddressDialog() {
        val profile = authRepository.getCurrentProfile() ?: return
        val dialogView = layoutInflater.inflate(R.layout.dialog_profile_delivery_address, null)
        val addressInput = dialogView.findViewById<EditText>(R.id.dialogDeliveryAddressInput)
        val errorText = dialogView.findViewById<TextView>(R.id.dialogDeliveryAddressError)
        val saveButton = dialogView.findViewById<Button>(R.id.dialogDeliveryAddressSaveBtn)
        val cancelButton = dialogView.findViewById<Button>(R.id.dialogDeliveryAddressCancelBtn)

        addressInput.setText(profile.deliveryAddress)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        saveButton.setOnClickListener {
            val newAddress = addressInput.text?.toString().orEmpty().trim()
            errorText.visibility = View.GONE
            // Both buttons stay disabled until the save returns and are enabled again whether it
            // succeeded or not.
            saveButton.isEnabled = false
            cancelButton.isEnabled = false
            Thread {
                val result = authRepository.updateDeliveryAddress(newAddress)
                runOnUiThread {
                    saveButton.isEnabled = true
                    cancelButton.isEnabled = true
                    if (result.success) {
                        deliveryAddressInput.text = sanitizeField(authRepository.getCurrentProfile()?.deliveryAddress)
                        dialog.dismiss()
                    } else {
                        errorText.visibility = View.VISIBLE
                        errorText.text = result.errorMessage ?: getString(R.string.profile_network_error)
                    }
                }
            }.start()
        }

        cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // Set after show, so the window exists. It lets the inflated layout's own background show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Starts the form at the earliest allowed time, using whatever timezone and lead are set at
     * the moment of the call.
     */
    private fun applyDefaultSchedule() {
        val minScheduled = minScheduledDateTime()
        selectedDate = minScheduled.toLocalDate()
        selectedTime = minScheduled.toLocalTime()
    }

    private fun buildScheduleDates(): List<LocalDate> {
        val minDate = minScheduledDateTime().toLocalDate()
        return (0 until DATE_PICKER_DAYS_RANGE).map { minDate.plusDays(it.toLong()) }
    }

    /**
     * Computes the current time in the service-city zone plus the lead, rounded up to a whole
     * minute. With a lead of 45, 09:29:10 becomes 10:14:10, which gives 10:15; an exact
     * 10:14:00.000 stays 10:14.
     */
    private fun minScheduledDateTime(): LocalDateTime {
        val minLeadMinutes = resolveMinLeadMinutes()
        val reference = LocalDateTime.now(serviceCityTimezone)
            .plusMinutes(minLeadMinutes.toLong())
        val truncated = reference
            .withSecond(0)
            .withNano(0)
        // Round up to the next full minute
        return if (reference.second > 0 || reference.nano > 0) {
            truncated.plusMinutes(1)
        } else {
            truncated
        }
    }

    /**
     * Clamps the schedule up to the minimum without telling the caller. The result is not moved
     * onto the 5-minute grid, so it can be, for example, 10:17.
     */
    private fun ensureScheduleNotEarlierThanMinimum() {
        val selected = LocalDateTime.of(selectedDate, selectedTime)
        val minAllowed = minScheduledDateTime()
        if (selected.isBefore(minAllowed)) {
            selectedDate = minAllowed.toLocalDate()
            selectedTime = minAllowed.toLocalTime()
        }
    }

    /**
     * Same clamp as ensureScheduleNotEarlierThanMinimum but with the submit guard added. It
     * returns true when it moved the schedule, so the caller can show a note.
     */
    private fun ensureScheduleNotEarlierThanMinimumForSubmit(): Boolean {
        val selected = LocalDateTime.of(selectedDate, selectedTime)
        val minAllowed = minScheduledDateTime().plusMinutes(SUBMIT_GUARD_MINUTES)
        if (selected.isBefore(minAllowed)) {
            selectedDate = minAllowed.toLocalDate()
            selectedTime = minAllowed.toLocalTime()
            return true
        }
        return false
    }

    private fun resolveMinLeadMinutes(): Int {
        // A negative lead from any source is treated as 0.
        return pointMinLeadMinutes.coerceAtLeast(0)
    }

    /**
     * Turns the selected local date and time in the service-city zone into an ISO string with its
     * offset, for example 14:30 in a +03:00 zone ends in T14:30:00+03:00. In a daylight-saving
     * gap, ZonedDateTime.of moves the time later by the length of the gap.
     */
    private fun formatScheduledForIsoForRequest(): String {
        return ZonedDateTime.of(LocalDateTime.of(selectedDate, selectedTime), serviceCityTimezone)
            .toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    private fun parseServerMinLeadMinutes(message: String?): Int? {
        val text = message?.trim().orEmpty()
        if (text.isBlank()) return null
        // Reads the first number from the server's minimum-lead message, ignoring case, anywhere
        // in the body. For example, "...scheduled_for must be at least 60 minutes from now" gives
        // 60, while a number too large for Int gives null.
        val regex = Regex("""scheduled_for\s+must\s+be\s+at\s+least\s+(\d+)\s+minutes\s+from\s+now""", RegexOption.IGNORE_CASE)
        val match = regex.find(text) ?: return null
        return match.groupValues.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(0)
    }

    /**
     * Lists 5-minute slots for the selected date. On the date of the earliest allowed time it
     * starts at the first slot at or after that minute; on any other date it starts at 00:00. It
     * always ends at 23:55.
     */
    private fun buildAvailableTimesForSelectedDate(): List<LocalTime> {
        val minAllowed = minScheduledDateTime()
        val startExclusiveMinutes = if (selectedDate == minAllowed.toLocalDate()) {
            minAllowed.toLocalTime().withSecond(0).withNano(0).let { it.hour * 60 + it.minute }
        } else {
            0
        }
        // Rounds up to the step. A minimum of 10:17 (617 minutes) gives (617 + 4) / 5 * 5 = 620,
        // which is 10:20; a minimum of 10:15 (615) stays 615, so a slot equal to the minimum is
        // included.
        val firstMinuteSlot = ((startExclusiveMinutes + TIME_PICKER_MINUTE_STEP - 1) / TIME_PICKER_MINUTE_STEP) * TIME_PICKER_MINUTE_STEP
        val startMinutes = if (firstMinuteSlot < startExclusiveMinutes) firstMinuteSlot + TIME_PICKER_MINUTE_STEP else firstMinuteSlot
        // A minimum of 23:57 (1437) rounds up to 1440, which is past 23:55 (1435), so the day has
        // no slots.
        if (startMinutes > 23 * 60 + 55) {
            return emptyList()
        }
        val result = mutableListOf<LocalTime>()
        var minutes = startMinutes
        while (minutes <= 23 * 60 + 55) {
            result += LocalTime.of(minutes / 60, minutes % 60)
            minutes += TIME_PICKER_MINUTE_STEP
        }
        return result
    }

    /**
     * Trims the value, removes the word "null" wherever it stands alone (in any case), and
     * collapses whitespace runs to one space. For example, "ab  null cd" becomes "ab cd", while
     * "nullable" is kept because of the word boundaries.
     */
    private fun sanitizeField(value: String?): String {
        val normalized = value?.trim().orEmpty()
        if (normalized.isBlank()) return ""
        return normalized
            .replace(Regex("\\bnull\\b", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun sanitizeName(value: String?): String {
        return sanitizeField(value)
    }

    private fun formatDateOption(date: LocalDate): String {
        // "Today" is taken in the service-city zone, not the device zone, so the labels match the
        // dates the schedule rules use.
        val today = LocalDate.now(serviceCityTimezone)
        return when (date) {
            today -> getString(R.string.courier_date_today, date.format(dateFormatter))
            today.plusDays(1) -> getString(R.string.courier_date_tomorrow, date.format(dateFormatter))
            else -> date.format(dateFormatter)
        }
    }

    /**
     * Applies the point's city name, timezone and lead, then re-clamps and redraws the schedule.
     * Because renderSchedule requests a new quote, each call also starts a zone fetch.
     */
    private fun applyPointServiceCity(point: CourierPointDetailDto) {
        // The point's plain city is used when it has no service-city name.
        serviceCityName = point.serviceCityName ?: point.city
        // A blank timezone id falls back to the default zone. An id that ZoneId.of rejects throws,
        // is caught by runCatching, and gets the same fallback.
        serviceCityTimezone = runCatching {
            ZoneId.of(point.serviceCityTimezone?.trim().orEmpty().ifBlank { "Europe/Moscow" })
        }.getOrElse { ZoneId.of("Europe/Moscow") }
        pointMinLeadMinutes = point.minLeadMinutes.coerceAtLeast(0)
        ensureScheduleNotEarlierThanMinimum()
        renderServiceCity()
        renderScheduleHint()
        renderSchedule()
    }

    private fun renderServiceCity() {
        // A missing or blank name is shown as the unknown-city text rather than as an empty line.
        val serviceCity = serviceCityName?.trim().orEmpty().ifBlank {
            getString(R.string.courier_create_request_service_city_unknown)
        }
        serviceCityText.text = serviceCity
    }
}
