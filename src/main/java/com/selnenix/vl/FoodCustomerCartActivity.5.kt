package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FoodCustomerCartActivity : AppCompatActivity() {
    private lateinit var commentInput: EditText
    private var selectedDeliveryZoneId: Int? = null
    private var storefront: FoodStorefrontDto? = null

    private var userId: Int = -1
    private var storefrontId: Int = -1
    private val quantities = mutableMapOf<Int, Int>()

    private var selectedFulfillmentMethod: String = "delivery"
    private var selectedPaymentMethod: String = "cash"
    
    private var isScheduledOrder = false
    private var selectedScheduledDate: LocalDate? = null
    private var selectedScheduledTime: LocalTime? = null
    private var serviceCityZoneId: ZoneId = ZoneId.of("Europe/Vladivostok")

    /**
     * Returns Success(null) for an immediate order. A scheduled order needs both a date and a
     * time, must be no earlier than now plus the storefront's minimum lead time, and must fall
     * inside working hours.
     */
    private fun resolveScheduledForValidation(): ScheduleValidation {
        if (!isScheduledOrder) {
            return ScheduleValidation.Success(null)
        }
        val date = selectedScheduledDate ?: return ScheduleValidation.Error(getString(R.string.food_customer_schedule_required))
        val time = selectedScheduledTime ?: return ScheduleValidation.Error(getString(R.string.food_customer_schedule_required))

        val selectedDateTime = LocalDateTime.of(date, time)
        // A negative minEtaMinutes counts as 0, as does a missing storefront or ETA.
        val minLead = storefront?.minEtaMinutes?.coerceAtLeast(0) ?: 0
        // "Now" is read in the service city's zone, not the device zone, so it compares with the
        // wall-clock time the customer picked.
        val minDateTime = LocalDateTime.now(serviceCityZoneId).plusMinutes(minLead.toLong())
        if (selectedDateTime.isBefore(minDateTime)) {
            return ScheduleValidation.Error(getString(R.string.food_customer_schedule_invalid_eta, minLead))
        }

        if (!isWithinWorkingHours(selectedDateTime)) {
            return ScheduleValidation.Error(getString(R.string.food_customer_schedule_invalid_hours))
        }

        // The zone's offset at that instant is appended, so the result is one absolute moment
        // rather than a bare local time.
        val scheduledAt = selectedDateTime
            .atZone(serviceCityZoneId)
            .toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        return ScheduleValidation.Success(scheduledAt)
    }

    /**
     * An empty schedule means no restriction. A weekday with no entry, a closed day, or an
     * unparseable open or close time all count as outside hours.
     */
    private fun isWithinWorkingHours(dateTime: LocalDateTime): Boolean {
        val hours = storefront?.workingHours.orEmpty()
        if (hours.isEmpty()) return true

        // ISO numbering (1 = Monday … 7 = Sunday), so workingHours.dayOfWeek must use the same
        // scale.
        val day = dateTime.dayOfWeek.value
        val hour = hours.firstOrNull { it.dayOfWeek == day } ?: return false
        if (hour.isClosed) return false

        val open = hour.openTime
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return false
        val close = hour.closeTime
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return false

        val time = dateTime.toLocalTime()
        // Open is inclusive and close is exclusive: with 09:00–22:00, 09:00 passes and 22:00
        // fails.
        return !time.isBefore(open) && time.isBefore(close)
    }

    private fun openDatePicker() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_food_customer_pick_date, null)
        val hint = sheetView.findViewById<TextView>(R.id.foodCustomerPickDateHint)
        val modeGroup = sheetView.findViewById<ChipGroup>(R.id.foodCustomerPickDateModeGroup)
        val todayChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateTodayChip)
        val tomorrowChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateTomorrowChip)
        val customChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickDateCustomChip)
        val wheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickDateWheel)
        val cancel = sheetView.findViewById<Button>(R.id.foodCustomerPickDateCancelBtn)
        val apply = sheetView.findViewById<Button>(R.id.foodCustomerPickDateApplyBtn)

        val dates = buildScheduleDates()
        // With no offered dates the sheet is never shown.
        if (dates.isEmpty()) return

        val labels = dates.map { formatScheduleDateOption(it) }.toTypedArray()
        // The "today" chip always means the first offered date.
        val today = dates.first()
        val tomorrow = today.plusDays(1)
        val initial = selectedScheduledDate ?: today
        val minEta = storefront?.minEtaMinutes?.takeIf { it > 0 }
        hint.text = if (minEta != null) {
            getString(R.string.food_customer_pick_date_hint_with_eta, minEta)
        } else {
            getString(R.string.food_customer_pick_date_hint)
        }

        wheel.minValue = 0
        wheel.maxValue = labels.lastIndex
        wheel.displayedValues = labels
        // Keeps the last date from wrapping around to the first.
        wheel.wrapSelectorWheel = false
        // A previously chosen date that is no longer offered gives -1, which falls back to the
        // first entry.
        val initialIndex = dates.indexOf(initial).coerceAtLeast(0)
        wheel.value = initialIndex

        fun applyDateMode(mode: String) {
            todayChip.isChecked = mode == "today"
            tomorrowChip.isChecked = mode == "tomorrow"
            customChip.isChecked = mode == "custom"
            styleChip(todayChip, todayChip.isChecked, true)
            styleChip(tomorrowChip, tomorrowChip.isChecked, true)
            styleChip(customChip, customChip.isChecked, true)
            wheel.visibility = if (mode == "custom") View.VISIBLE else View.GONE
        }

        val mode = when (initial) {
            today -> "today"
            tomorrow -> if (dates.contains(tomorrow)) "tomorrow" else "custom"
            else -> "custom"
        }
        // Clears any group-level check so applyDateMode alone decides which chip is checked.
        modeGroup.clearCheck()
        applyDateMode(mode)

        todayChip.setOnClickListener { applyDateMode("today") }
        tomorrowChip.setOnClickListener { applyDateMode("tomorrow") }
        customChip.setOnClickListener { applyDateMode("custom") }

        cancel.setOnClickListener { dialog.dismiss() }
        apply.setOnClickListener {
            // With no chip checked, the wheel's date is used.
            val chosenMode = when {
                todayChip.isChecked -> "today"
                tomorrowChip.isChecked -> "tomorrow"
                else -> "custom"
            }
            // Falls back to today when tomorrow is not among the offered dates
            selectedScheduledDate = when (chosenMode) {
                "today" -> today
                "tomorrow" -> if (dates.contains(tomorrow)) tomorrow else today
                else -> dates[wheel.value]
            }
            // Runs after the date is stored and before bindSchedule, so the adjustment sees the
            // new date and the UI shows the adjusted result.
            ensurePlannedNotEarlierThanMinLead()
            bindSchedule()
            dialog.dismiss()
        }

        cancel.backgroundTintList = null
        apply.backgroundTintList = null

        dialog.setContentView(sheetView)
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
    }

    companion object {
        private fun submitOrder(
            activity: FoodCustomerCartActivity,
            payloadQuantities: Map<Int, Int>,
            address: String,
            comment: String,
            scheduledAt: String?
        ) {
            val result = runCatching {
                FoodMobileApi.createOrder(
                    userId = activity.userId,
                    storefrontId = activity.storefrontId,
                    quantities = payloadQuantities,
                    deliveryAddress = address,
                    fulfillmentMethod = activity.selectedFulfillmentMethod,
                    paymentMethod = activity.selectedPaymentMethod,
                    deliveryZoneId = if (activity.selectedFulfillmentMethod == "delivery") activity.selectedDeliveryZoneId else null,
                    notes = comment.takeIf { it.isNotBlank() },
                    scheduledAt = scheduledAt
                )
            }
            activity.runOnUiThread {
                activity.setBusy(false)
                result.onSuccess { created ->
                    FoodCartStore.clearCart(activity, activity.userId, activity.storefrontId)
                    activity.quantities.clear()
                    activity.commentInput.setText("")
                    Toast.makeText(activity, activity.getString(R.string.food_customer_order_created), Toast.LENGTH_SHORT).show()
                    activity.startActivity(
                        Intent(activity, FoodCustomerOrderActivity::class.java)
                            .putExtra("food_customer_user_id", activity.userId)
                            .putExtra("food_customer_order_id", created.id)
                    )
                    // Finishing stops Back from returning to the emptied cart.
                    activity.finish()
                }
                result.onFailure(activity::showPlaceOrderError)
            }
        }
    }
}
