package com.selnenix.vl

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import kotlin.math.abs

class FoodCustomerCartActivity : AppCompatActivity() {

    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private var serviceCityZoneId: ZoneId = ZoneId.systemDefault()

    private var storefront: FoodStorefrontDto? = null
    private lateinit var statusText: TextView

    private var selectedScheduledDate: LocalDate? = null
    private var selectedScheduledTime: LocalTime? = null

    private fun openTimePicker() {
        val day = selectedScheduledDate ?: minScheduledDateTime().toLocalDate()
        val times = buildAvailableTimesForDate(day)
        if (times.isEmpty()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.food_customer_schedule_time_not_available)
            return
        }

        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_food_customer_pick_time, null)
        val hintText = sheetView.findViewById<TextView>(R.id.foodCustomerPickTimeHint)
        val modeGroup = sheetView.findViewById<ChipGroup>(R.id.foodCustomerPickTimeModeGroup)
        val etaChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimeEtaChip)
        val plus30Chip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimePlus30Chip)
        val customChip = sheetView.findViewById<Chip>(R.id.foodCustomerPickTimeCustomChip)
        val wheelWrap = sheetView.findViewById<LinearLayout>(R.id.foodCustomerPickTimeWheelWrap)
        val hourWheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickHourWheel)
        val minuteWheel = sheetView.findViewById<NumberPicker>(R.id.foodCustomerPickMinuteWheel)
        val cancelBtn = sheetView.findViewById<Button>(R.id.foodCustomerPickTimeCancelBtn)
        val applyBtn = sheetView.findViewById<Button>(R.id.foodCustomerPickTimeApplyBtn)

        val minAvailable = times.first()
        val currentValue = selectedScheduledTime ?: minAvailable
        // This uses the maximum ETA, while the slots use the minimum one. Only the clock time is
        // kept, and it is snapped onto the slots of the day being shown.
        val etaTime = LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMaxEtaMinutes().toLong())
            .toLocalTime()
            .let { snapToNearestAvailableTime(times, it) }
        // This is based on the current selection, not on now. From 23:50 it wraps to 00:20, which
        // lies before every slot and so snaps to the day's first slot, because snapping compares
        // seconds of day without wrapping.
        val plus30Time = snapToNearestAvailableTime(times, currentValue.plusMinutes(30L))
        val hours = times.map { String.format("%02d", it.hour) }.distinct().toTypedArray()

        hintText.text = getString(
            R.string.food_customer_pick_time_hint_for_date,
            formatScheduleDateOption(day)
        )
        etaChip.text = getString(
            R.string.food_customer_pick_time_eta_label,
            etaTime.format(timeOnlyFormatter)
        )

        hourWheel.minValue = 0
        hourWheel.maxValue = hours.lastIndex
        hourWheel.displayedValues = hours
        hourWheel.wrapSelectorWheel = false
        val snappedCurrent = snapToNearestAvailableTime(times, currentValue)
        val currentHourKey = String.format("%02d", snappedCurrent.hour)
        hourWheel.value = hours.indexOf(currentHourKey).coerceAtLeast(0)

        fun bindMinutesForHour(hour: Int, targetMinute: Int? = null) {
            val minutes = times.filter { it.hour == hour }.map { it.minute }.distinct()
            // Labels are cleared before the range changes so that the old array never has to match
            // the new bounds.
            minuteWheel.displayedValues = null
            minuteWheel.minValue = 0
            minuteWheel.maxValue = minutes.lastIndex
            minuteWheel.displayedValues = minutes.map { String.format("%02d", it) }.toTypedArray()
            minuteWheel.wrapSelectorWheel = false
            val target = targetMinute ?: minutes.firstOrNull() ?: 0
            // After an hour change no target is given, so the first minute of that hour is
            // selected.
            val idx = minutes.indexOf(target).let { if (it >= 0) it else 0 }
            minuteWheel.value = idx
        }

        bindMinutesForHour(snappedCurrent.hour, snappedCurrent.minute)
        hourWheel.setOnValueChangedListener { _, _, newVal ->
            bindMinutesForHour(hours[newVal].toInt())
        }

        // If the snapped selection equals both presets, eta wins because it is checked first.
        val initialMode = when (snappedCurrent) {
            etaTime -> "eta"
            plus30Time -> "plus30"
            else -> "custom"
        }
        fun applyMode(mode: String) {
            etaChip.isChecked = mode == "eta"
            plus30Chip.isChecked = mode == "plus30"
            customChip.isChecked = mode == "custom"
            styleChip(etaChip, etaChip.isChecked, true)
            styleChip(plus30Chip, plus30Chip.isChecked, true)
            styleChip(customChip, customChip.isChecked, true)
            wheelWrap.visibility = if (mode == "custom") View.VISIBLE else View.GONE
        }
        modeGroup.clearCheck()
        applyMode(initialMode)
        etaChip.setOnClickListener { applyMode("eta") }
        plus30Chip.setOnClickListener { applyMode("plus30") }
        customChip.setOnClickListener { applyMode("custom") }

        cancelBtn.setOnClickListener { dialog.dismiss() }
        applyBtn.setOnClickListener {
            selectedScheduledDate = day
            selectedScheduledTime = when {
                etaChip.isChecked -> etaTime
                plus30Chip.isChecked -> plus30Time
                else -> {
                    val h = hours[hourWheel.value].toInt()
                    // The wheel value is an index, so the minute is read back from its label.
                    val m = minuteWheel.displayedValues[minuteWheel.value].toInt()
                    LocalTime.of(h, m)
                }
            }
            // Time passes while the sheet is open, so a slot that was valid when the sheet opened
            // may be too early by now.
            ensurePlannedNotEarlierThanMinLead()
            bindSchedule()
            dialog.dismiss()
        }

        cancelBtn.backgroundTintList = null
        applyBtn.backgroundTintList = null
        dialog.setContentView(sheetView)
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
        }
        dialog.show()
    }

    private fun resolveMinEtaMinutes(): Int {
        // Without a storefront the lead time is zero.
        val store = storefront ?: return 0
        return store.minEtaMinutes.coerceAtLeast(0)
    }

    private fun minScheduledDateTime(): LocalDateTime {
        return LocalDateTime.now(serviceCityZoneId)
            .plusMinutes(resolveMinEtaMinutes().toLong())
            .withSecond(0)
            .withNano(0)
    }

    /**
     * Clamps to the earliest allowed moment. That moment is not rounded to 5 minutes, so the
     * stored time can fall off the grid, for example 14:07.
     */
    private fun ensurePlannedNotEarlierThanMinLead() {
        val day = selectedScheduledDate ?: return
        val time = selectedScheduledTime ?: return
        val chosen = LocalDateTime.of(day, time)
        val min = minScheduledDateTime()
        if (chosen.isBefore(min)) {
            selectedScheduledDate = min.toLocalDate()
            selectedScheduledTime = min.toLocalTime()
        }
    }

    private fun buildScheduleDates(): List<LocalDate> {
        val min = minScheduledDateTime().toLocalDate()
        // 14 days, starting with the day of the earliest allowed moment.
        return (0 until 14).map { min.plusDays(it.toLong()) }
    }

    private fun formatScheduleDateOption(date: LocalDate): String {
        // Today and tomorrow are judged in the service city zone, not the device zone.
        val today = LocalDate.now(serviceCityZoneId)
        return when (date) {
            today -> getString(
                R.string.food_customer_pick_date_today_with_date,
                date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            )
            today.plusDays(1) -> getString(
                R.string.food_customer_pick_date_tomorrow_with_date,
                date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            )
            else -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }
    }

    private fun buildAvailableTimesForDate(date: LocalDate): List<LocalTime> {
        val min = minScheduledDateTime()
        // Only the calendar day of the earliest allowed moment is trimmed; every later day starts
        // at midnight. With a long lead time that earliest day can already be tomorrow.
        val minTime = if (date == min.toLocalDate()) {
            min.toLocalTime().withSecond(0).withNano(0)
        } else {
            LocalTime.MIDNIGHT
        }
        // Slots start at the next 5-minute mark and run up to 23:55.
        val minMinutes = minTime.hour * 60 + minTime.minute
        // Rounds up to the next 5-minute mark. For example, 14:07 is 847 minutes, (847 + 4) / 5 *
        // 5 = 850, which is 14:10. A time already on the grid, such as 14:10 (850), stays as it
        // is.
        val alignedStart = ((minMinutes + 4) / 5) * 5
        val startMinutes = if (alignedStart < minMinutes) alignedStart + 5 else alignedStart
        // If the earliest moment is after 23:55, for example 23:57 (1437 minutes), the day has no
        // slots. The empty list makes openTimePicker show the not-available status instead of the
        // sheet.
        if (startMinutes > 23 * 60 + 55) return emptyList()

        val result = mutableListOf<LocalTime>()
        var cursor = startMinutes
        val max = 23 * 60 + 55
        while (cursor <= max) {
            result += LocalTime.of(cursor / 60, cursor % 60)
            cursor += 5
        }
        return result
    }

    private fun snapToNearestAvailableTime(options: List<LocalTime>, target: LocalTime): LocalTime {
        val targetSec = target.toSecondOfDay()
        // On ties the first, earlier slot wins. Options must be non-empty, or first() throws.
        return options.minByOrNull { abs(it.toSecondOfDay() - targetSec) } ?: options.first()
    }

    private fun showDeliveryAddressRequiredDialog() {
        FoodMessageDialog.show(
            activity = this,
            title = getString(R.string.food_customer_delivery_address_missing_title),
            message = getString(R.string.food_customer_delivery_address_missing_message),
            primaryText = getString(R.string.food_customer_delivery_address_missing_action),
            secondaryText = getString(R.string.food_customer_dialog_cancel),
            onPrimary = { showEditDeliveryAddressDialog() }
        )
    }

    private fun showEditDeliveryAddressDialog() {
        val profile = authRepository.getCurrentProfile()
        // Without a profile there is no address to edit, so the profile screen opens instead.
        if (profile == null) {
            startActivity(Intent(this, ProfileActivity::class.java))
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_profile_delivery_address, null)
        val addressInput = view.findViewById<EditText>(R.id.dialogDeliveryAddressInput)
        val errorText = view.findViewById<TextView>(R.id.dialogDeliveryAddressError)
        val saveBtn = view.findViewById<Button>(R.id.dialogDeliveryAddressSaveBtn)
        val cancelBtn = view.findViewById<Button>(R.id.dialogDeliveryAddressCancelBtn)

        addressInput.setText(profile.deliveryAddress)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        saveBtn.setOnClickListener {
            val newAddress = addressInput.text?.toString().orEmpty().trim()
            errorText.visibility = View.GONE
            saveBtn.isEnabled = false
            cancelBtn.isEnabled = false
            // The update runs off the main thread. Both buttons stay disabled until it returns,
            // and they are re-enabled on success and on failure.
            thread {
                val result = authRepository.updateDeliveryAddress(newAddress)
                runOnUiThread {
                    saveBtn.isEnabled = true
                    cancelBtn.isEnabled = true
                    if (!result.success) {
                        errorText.visibility = View.VISIBLE
                        // Falls back to the generic network message when the result carries no
                        // text.
                        errorText.text = result.errorMessage ?: getString(R.string.profile_network_error)
                        return@runOnUiThread
                    }
                    bindRecipient()
                    dialog.dismiss()
                }
            }
        }
        cancelBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
