/*
 * Shows a modal bottom sheet where the user picks a date and time for the courier and confirms it
 * as an Instant. A reference moment, the current time in the given zone plus the non-negative
 * delay, is captured once and passed as minDateTime to every buildFreeCourierAvailableTimes call,
 * together with the pickup hours. Candidate dates are narrowed to those that have at least one
 * time, and the selection is seeded from currentInstant. The hour and minute wheel contents are
 * then rebuilt from the selection on each recomposition. Preset chips, the date wheel and the time
 * wheels all write the same selectedDate and selectedTime state, and bumping a wheel key rebuilds
 * the wheel so it shows the new selection.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerPickupWorkingHoursDto
import com.selnenix.vl.food_seller.call.buildFreeCourierAvailableTimes
import com.selnenix.vl.food_seller.call.buildFreeCourierScheduleDates
import com.selnenix.vl.food_seller.call.freeCourierArrivalRelative
import com.selnenix.vl.food_seller.call.snapToNearestAvailableTime
import com.selnenix.vl.food_seller.deliveries.components.WheelPicker
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FreeCourierScheduleSheet(
    currentInstant: Instant,
    delayMinutes: Int,
    timezone: String,
    onConfirm: (Instant) -> Unit,
    onDismiss: () -> Unit,
    pickupHours: List<FoodSellerPickupWorkingHoursDto> = emptyList(),
    repeatedContactNote: String? = null,
) {
    // With skipPartiallyExpanded set to true, the sheet has no half-height state and opens fully
    // expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on the timezone string, so the zone is resolved again only when that string changes.
    val zone = remember(timezone) { FoodDateTime.resolveZoneId(timezone) }
    // Has no keys, so it is computed once per composition and the lower bound stays fixed while
    // the sheet is open. A negative delay counts as zero: -5 gives the current time, and 20 gives
    // the current time plus 20 minutes.
    val nowAt = remember {
        LocalDateTime.now(zone).plusMinutes(delayMinutes.coerceAtLeast(0).toLong())
    }
    // Keeps only dates with at least one available time. If none qualify, the unfiltered list is
    // used, so that first() below and the date wheel still get entries whenever
    // buildFreeCourierScheduleDates returns any.
    val availableDates = remember {
        val today = nowAt.toLocalDate()
        val dates = buildFreeCourierScheduleDates(today)
        dates.filter {
            buildFreeCourierAvailableTimes(
                targetDate = it,
                minDateTime = nowAt,
                workingHours = pickupHours,
            ).isNotEmpty()
        }.ifEmpty { dates }
    }
    // Seeds the selection from currentInstant. Its local date is kept if it is in availableDates,
    // otherwise the first available date is used. The time is snapped to that date's times, and
    // nowAt's time is used only when the date has none, which can happen only after the fallback
    // above.
    val initial = remember {
        val localAt = currentInstant.atZone(zone).toLocalDateTime()
        val date = if (availableDates.contains(localAt.toLocalDate())) {
            localAt.toLocalDate()
        } else {
            availableDates.first()
        }
        val times = buildFreeCourierAvailableTimes(
            targetDate = date,
            minDateTime = nowAt,
            workingHours = pickupHours,
        )
        val time = if (times.isEmpty()) {
            nowAt.toLocalTime()
        } else {
            snapToNearestAvailableTime(times, localAt.toLocalTime())
        }
        date to time
    }
    // This state outlives recompositions. Every selection path writes to it, and selectedInstant
    // and the wheels are derived from it.
    var selectedDate by remember { mutableStateOf(initial.first) }
    var selectedTime by remember { mutableStateOf(initial.second) }
    // Bumping a key recreates the matching wheels so they scroll to the new selection
    var dateWheelKey by remember { mutableIntStateOf(0) }
    var timeWheelKey by remember { mutableIntStateOf(0) }

    // Recomputed on every recomposition from selectedDate, so the wheels always reflect the
    // current date.
    val availableTimes = buildFreeCourierAvailableTimes(
        targetDate = selectedDate,
        minDateTime = nowAt,
        workingHours = pickupHours,
    )
    // distinct keeps first-seen order. For example, times 10:00, 10:30 and 11:00 give hours [10,
    // 11].
    val hourValues = availableTimes.map { it.hour }.distinct()
    // indexOf returns -1 when the selected hour is not offered, so the index is clamped to the
    // first hour.
    val selectedHourIndex = hourValues.indexOf(selectedTime.hour).coerceAtLeast(0)
    val minuteValues = run {
        // getOrElse covers an empty hour list by falling back to selectedTime's hour. With the
        // times above and 10:30 selected, the minutes are [0, 30] and the minute index is 1.
        val selectedHour = hourValues.getOrElse(selectedHourIndex) { selectedTime.hour }
        availableTimes.filter { it.hour == selectedHour }.map { it.minute }
    }
    val selectedMinuteIndex = minuteValues.indexOf(selectedTime.minute).coerceAtLeast(0)

    // Built from the local date and time in the zone. By java.time rules, a local time that falls
    // in a DST gap is moved forward. The confirm button sends this value.
    val selectedInstant = LocalDateTime.of(selectedDate, selectedTime).atZone(zone).toInstant()
    val arrivalRelative = freeCourierArrivalRelative(selectedInstant)
    val arrivalDateTime = FoodDateTime.formatInstant(selectedInstant, timezone, pattern = "dd.MM, HH:mm")

    // Returns null when the target's date has no times or is not in availableDates. For example,
    // with no delay and nowAt at 23:50, an offset of 30 targets 00:20 the next day, so that day
    // must be available.
    fun presetTarget(offsetMinutes: Long): Pair<LocalDate, LocalTime>? {
        val target = nowAt.plusMinutes(offsetMinutes)
        val date = target.toLocalDate()
        val times = buildFreeCourierAvailableTimes(
            targetDate = date,
            minDateTime = nowAt,
            workingHours = pickupHours,
        )
        if (times.isEmpty() || !availableDates.contains(date)) return null
        val time = snapToNearestAvailableTime(times, target.toLocalTime())
        return date to time
    }

    // Bumps both keys so that both wheels are rebuilt at the preset's date and time.
    fun applyPreset(offsetMinutes: Long) {
        val (date, time) = presetTarget(offsetMinutes) ?: return
        selectedDate = date
        selectedTime = time
        dateWheelKey += 1
        timeWheelKey += 1
    }

    // A swipe-down or a tap outside the sheet goes to onDismiss, the same callback as the cancel
    // button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = FreeCourierColors.cardBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            Text(
                text = "Когда курьер приедет",
                modifier = Modifier.padding(bottom = 12.dp),
                color = FreeCourierColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            // Each chip calls presetTarget on every recomposition to decide whether it is enabled,
            // and calls it again on click through applyPreset.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ScheduleChip(
                    label = "Скорее",
                    selected = presetTarget(0L) != null,
                    onClick = { applyPreset(0L) },
                )
                ScheduleChip(
                    label = "+30 мин",
                    selected = presetTarget(30L) != null,
                    onClick = { applyPreset(30L) },
                )
                ScheduleChip(
                    label = "+1 час",
                    selected = presetTarget(60L) != null,
                    onClick = { applyPreset(60L) },
                )
            }
            // The note appears only when it is neither null nor blank.
            if (!repeatedContactNote.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = repeatedContactNote,
                    color = FreeCourierColors.textSecondary,
                    fontSize = 13.sp,
                )
            }

            Spacer(Modifier.height(14.dp))

            // When the selected date has no times, a message replaces the wheels and the confirm
            // button is disabled.
            if (availableTimes.isEmpty()) {
                Text(
                    text = "На выбранную дату нет доступного времени",
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = FreeCourierColors.textSecondary,
                    fontSize = 14.sp,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The date wheel is rebuilt only when a preset changes the date. A change made
                    // on the wheel itself leaves this key alone, because the wheel already shows
                    // that date.
                    key(dateWheelKey) {
                        val dateLabels = availableDates.map { date -> dateWheelLabel(date, zone) }
                        // Clamped to 0 in case selectedDate is not among availableDates.
                        val dateIndex = availableDates.indexOf(selectedDate).coerceAtLeast(0)
                        WheelPicker(
                            items = dateLabels,
                            selectedIndex = dateIndex,
                            onSelected = { selectedDateIndex ->
                                val date = availableDates[selectedDateIndex]
                                if (date != selectedDate) {
                                    // Changing the date keeps the previous time if the new date
                                    // has no times. Otherwise the time is snapped to the new
                                    // date's times. timeWheelKey is bumped in both cases so the
                                    // hour and minute wheels reopen at the resulting time.
                                    selectedDate = date
                                    val times = buildFreeCourierAvailableTimes(
                                        targetDate = date,
                                        minDateTime = nowAt,
                                        workingHours = pickupHours,
                                    )
                                    if (times.isNotEmpty()) {
                                        selectedTime = snapToNearestAvailableTime(times, selectedTime)
                                    }
                                    timeWheelKey += 1
                                }
                            },
                            modifier = Modifier.weight(1.5f),
                            selectedColor = FreeCourierColors.primaryBlue,
                            unselectedColor = FreeCourierColors.textSecondary,
                            backgroundColor = FreeCourierColors.primaryBlue.copy(alpha = 0.15f),
                        )
                    }
                    // Rebuilt when a date change or a preset bumps timeWheelKey.
                    key(timeWheelKey) {
                        val hourLabels = hourValues.map { "%02d".format(Locale.US, it) }
                        WheelPicker(
                            items = hourLabels,
                            selectedIndex = selectedHourIndex,
                            onSelected = { hourIndex ->
                                val selectedHour = hourValues[hourIndex]
                                val minuteCandidates = availableTimes.filter { it.hour == selectedHour }
                                    .map { it.minute }
                                val minute = minuteCandidates.minBy { abs(it - selectedTime.minute) }
                                selectedTime = LocalTime.of(selectedHour, minute)
                            },
                            modifier = Modifier.weight(1f),
                            selectedColor = FreeCourierColors.primaryBlue,
                            unselectedColor = FreeCourierColors.textSecondary,
                            backgroundColor = FreeCourierColors.primaryBlue.copy(alpha = 0.15f),
                        )
                        // Keyed on the minute list itself, so changing the hour rebuilds the
                        // minute wheel without touching timeWheelKey.
                        key(minuteValues) {
                            val minuteLabels = minuteValues.map { "%02d".format(Locale.US, it) }
                            WheelPicker(
                                items = minuteLabels,
                                selectedIndex = selectedMinuteIndex,
                                onSelected = { minuteIndex ->
                                    val hour = hourValues.getOrElse(selectedHourIndex) { selectedTime.hour }
                                    selectedTime = LocalTime.of(hour, minuteValues[minuteIndex])
                                },
                                modifier = Modifier.weight(1f),
                                selectedColor = FreeCourierColors.primaryBlue,
                                unselectedColor = FreeCourierColors.textSecondary,
                                backgroundColor = FreeCourierColors.primaryBlue.copy(alpha = 0.15f),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Summary card showing the relative arrival text and the dd.MM, HH:mm time for
            // selectedInstant in the sheet's timezone.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(
                        text = "Курьер приедет $arrivalRelative",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = arrivalDateTime,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Отмена") }
                Spacer(Modifier.width(12.dp))
                // Enabled only when the selected date has available times.
                Button(
                    onClick = { onConfirm(selectedInstant) },
                    modifier = Modifier.weight(1f),
                    enabled = availableTimes.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreeCourierColors.primaryBlue),
                ) { Text("Подтвердить") }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * selected sets both whether the chip can be clicked and its text color. The background and border
 * are the same in both states.
 */
@Composable
private fun ScheduleChip(
    label: String,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        enabled = selected,
        shape = RoundedCornerShape(18.dp),
        color = FreeCourierColors.chipUnselectedBg,
        border = BorderStroke(1.dp, FreeCourierColors.chipUnselectedBorder),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) FreeCourierColors.primaryBlue else FreeCourierColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Compares against today's date in the zone rather than nowAt's date. Today and tomorrow get fixed
 * labels. Any other date gets the abbreviated Russian weekday with its first letter uppercased,
 * followed by dd.MM.
 */
private fun dateWheelLabel(date: LocalDate, zone: ZoneId): String {
    val today = LocalDate.now(zone)
    if (date == today) return "Сегодня"
    if (date == today.plusDays(1)) return "Завтра"
    val weekday = date.format(DateTimeFormatter.ofPattern("EE", Locale.forLanguageTag("ru")))
        .replaceFirstChar { ch -> ch.uppercase() }
    return "$weekday, ${date.format(DateTimeFormatter.ofPattern("dd.MM"))}"
}
