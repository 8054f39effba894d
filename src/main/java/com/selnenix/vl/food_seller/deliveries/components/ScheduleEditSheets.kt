/*
 * Shows a three-step bottom sheet that moves a delivery to a new date and time in a given timezone
 * and records a reason for the change. ScheduleEditSheet holds the current step, the chosen date
 * and time, and the note. DateStep and TimeStep draw the first two steps and pass choices back
 * through callbacks. Dates run from today in the zone through 14 days ahead, and times are
 * 5-minute slots from buildTimes, with today's past minutes left out. On the last step the local
 * date and time are turned into an Instant in the zone and passed to onSubmit with the trimmed
 * note.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * buildDates includes both ends, so the range holds 15 dates: today plus 14 more.
 */
private const val DATE_RANGE_DAYS = 14
/**
 * Spacing of time slots in minutes; buildTimes rounds the first slot of today up to a multiple of
 * this.
 */
private const val MINUTE_STEP = 5
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The Next button moves forward in declaration order, and prevStep moves back.
 */
private enum class Step { DATE, TIME, NOTE }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleEditSheet(
    timezone: String,
    baseScheduledForRaw: String,
    isSubmitting: Boolean,
    onSubmit: (scheduledFor: Instant, note: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val zone = remember(timezone) { FoodDateTime.resolveZoneId(timezone) }
    val currentScheduledFor = remember(baseScheduledForRaw, timezone) {
        // If the stored value can't be parsed, the current moment is used so the pickers still
        // have an anchor time.
        FoodDateTime.parseToInstant(baseScheduledForRaw, timezone) ?: Instant.now()
    }
    // Текущее время берётся в переданном часовом поясе, а не по устройству.
    val localNow = remember(zone) { LocalDateTime.now(zone) }
    // Keyed on zone, like localNow, so the first date is the same "today" that localNow refers to.
    val dateRange = remember(zone) { buildDates(localNow.toLocalDate()) }
    // Remembered with no keys, so it is computed once for the sheet's lifetime.
    val currentLocalDateTime = remember { currentScheduledFor.atZone(zone).toLocalDateTime() }

    var step by remember { mutableStateOf(Step.DATE) }
    // A current date outside the 15-day window, such as a past day or one more than 14 days ahead,
    // starts the picker on today instead.
    var selectedDate by remember {
        mutableStateOf(
            if (dateRange.contains(currentLocalDateTime.toLocalDate())) {
                currentLocalDateTime.toLocalDate()
            } else {
                dateRange.first()
            },
        )
    }
    // Null means no time was chosen yet. NOTE and submit then fall back to the original time of
    // day, while Next on TIME fills in the first free slot.
    var selectedTime by remember { mutableStateOf<LocalTime?>(null) }
    var note by remember { mutableStateOf("") }
    // Set only by the length check on NOTE and cleared as soon as the user types.
    var noteError by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            val title = when (step) {
                Step.DATE -> "Дата доставки"
                Step.TIME -> "Время доставки"
                Step.NOTE -> "Причина изменения"
            }
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 16.dp),
                color = StorefrontColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            when (step) {
                // Moving to another date clears the chosen time, because today's slots leave out
                // past minutes and so differ from other dates' slots.
                Step.DATE -> DateStep(
                    dates = dateRange,
                    zone = zone,
                    selectedDate = selectedDate,
                    onDateSelected = {
                        if (it != selectedDate) selectedTime = null
                        selectedDate = it
                    },
                )
                Step.TIME -> TimeStep(
                    date = selectedDate,
                    zone = zone,
                    localNow = localNow,
                    originalTime = currentLocalDateTime.toLocalTime(),
                    onTimeSelected = { selectedTime = it },
                )
                Step.NOTE -> {
                    // With no time chosen, the summary shows the original time of day on the new
                    // date.
                    val pickedTime = selectedTime ?: currentLocalDateTime.toLocalTime()
                    Text(
                        text = "Выбрано: ${LocalDateTime.of(selectedDate, pickedTime).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))}",
                        color = StorefrontColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = note,
                        onValueChange = {
                            note = it
                            noteError = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting,
                        label = { Text("Причина") },
                        isError = noteError,
                        minLines = 2,
                    )
                    if (noteError) {
                        Text(
                            text = "Укажите причину изменения времени",
                            modifier = Modifier.padding(top = 6.dp),
                            color = StorefrontColors.error,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // On the first step this button closes the sheet; on later steps it goes back one
                // step.
                OutlinedButton(
                    onClick = {
                        if (step == Step.DATE) onDismiss() else step = prevStep(step)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting,
                ) {
                    Text(if (step == Step.DATE) "Отмена" else "Назад")
                }
                Spacer(modifier = Modifier.width(12.dp))
                Button(
                    onClick = {
                        when (step) {
                            Step.DATE -> step = Step.TIME
                            Step.TIME -> {
                                // If the user leaves TIME without touching a chip or wheel, the
                                // earliest slot is used. For today at 10:03 that is 10:05; for a
                                // date with no slots left it is 12:00.
                                if (selectedTime == null) {
                                    selectedTime = firstAvailableTime(selectedDate, zone, localNow)
                                }
                                step = Step.NOTE
                            }
                            Step.NOTE -> {
                                // The reason must have at least 3 characters after trimming, so
                                // "ab " fails and shows the error.
                                if (note.trim().length < 3) {
                                    noteError = true
                                } else {
                                    val time = selectedTime ?: currentLocalDateTime.toLocalTime()
                                    // java.time resolves a local time in a daylight-saving gap by
                                    // moving it forward, and in an overlap it takes the earlier
                                    // offset.
                                    val instant = LocalDateTime.of(selectedDate, time)
                                        .atZone(zone)
                                        .toInstant()
                                    onSubmit(instant, note.trim())
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StorefrontColors.info,
                    ),
                ) {
                    // The spinner replaces the label only on the submitting step; both buttons are
                    // disabled while submitting.
                    if (isSubmitting && step == Step.NOTE) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(if (step == Step.NOTE) "Сохранить" else "Далее")
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun DateStep(
    dates: List<LocalDate>,
    zone: ZoneId,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
) {
    // Relies on buildDates putting today first; the list is never empty.
    val today = dates.first()
    val tomorrow = today.plusDays(1)
    // Remembered with no keys, so it reflects only the date passed in first; after that, only the
    // chips change it.
    var selectedLabel by remember {
        mutableStateOf(
            when {
                selectedDate == today -> "today"
                selectedDate == tomorrow -> "tomorrow"
                else -> "custom"
            },
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Chip(
            label = "Сегодня",
            selected = selectedLabel == "today",
            onClick = {
                selectedLabel = "today"
                onDateSelected(today)
            },
        )
        // True whenever the range holds more than one day, which the 15-day range always does.
        if (dates.contains(tomorrow)) {
            Chip(
                label = "Завтра",
                selected = selectedLabel == "tomorrow",
                onClick = {
                    selectedLabel = "tomorrow"
                    onDateSelected(tomorrow)
                },
            )
        }
        // This chip only reveals the wheel; the date changes only when the wheel reports a
        // selection.
        Chip(
            label = "Выбрать",
            selected = selectedLabel == "custom",
            onClick = { selectedLabel = "custom" },
        )
    }

    if (selectedLabel == "custom") {
        Spacer(modifier = Modifier.height(12.dp))
        // dateLabel reads the clock again for each label to decide which date is "Сегодня".
        val labels = remember(dates) { dates.map { dateLabel(it, zone) } }
        // A date missing from the list puts the wheel on index 0.
        val selectedIndex = dates.indexOf(selectedDate).coerceAtLeast(0)
        WheelPicker(
            items = labels,
            selectedIndex = selectedIndex,
            onSelected = { onDateSelected(dates[it]) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun TimeStep(
    date: LocalDate,
    zone: ZoneId,
    localNow: LocalDateTime,
    originalTime: LocalTime,
    onTimeSelected: (LocalTime) -> Unit,
) {
    // Keyed on date only; localNow stays fixed for the whole sheet, so slots are measured against
    // the moment the sheet opened.
    val times = remember(date) { buildTimes(date, localNow) }
    if (times.isEmpty()) {
        Text(
            text = "На выбранную дату нет доступного времени",
            color = StorefrontColors.textSecondary,
            fontSize = 14.sp,
        )
        return
    }

    val nowTime = localNow.toLocalTime()
    // The slot nearest the current clock time. On a later date it is the slot nearest that same
    // time of day, since that date's slots run from 00:00.
    val etaTime = remember(times) { times.snap(nowTime) }
    // LocalTime wraps past midnight, so an original time of 23:50 gives 00:20 before snapping.
    val plus30Time = remember(times) { times.snap(originalTime.plusMinutes(30)) }
    val initialSnapped = remember(times) {
        // Only on today does the wheel start near the original time; other dates start at the
        // first slot, 00:00.
        times.snap(if (date == localNow.toLocalDate()) originalTime else times.first())
    }

    val hours = remember(times) { times.map { it.hour }.distinct() }
    // Starts in custom mode but emits nothing until the user taps a chip or turns a wheel.
    var nowMode by remember(times) { mutableStateOf("custom") }
    var hourIndex by remember(times) { mutableStateOf(hours.indexOf(initialSnapped.hour).coerceAtLeast(0)) }
    // Used only to seed minuteIndex; later minute lists are rebuilt in emitCustom and in the
    // minute wheel.
    val minutesForHour = remember(hourIndex, times) {
        times.filter { it.hour == hours[hourIndex] }.map { it.minute }
    }
    var minuteIndex by remember(times) {
        mutableStateOf(minutesForHour.indexOf(initialSnapped.minute).coerceAtLeast(0))
    }

    // Rebuilds the minute list for the current hour and clamps both indices, so a minuteIndex past
    // the end of a shorter hour picks that hour's last minute. For example, at 10:03 hour 10 has
    // 11 slots (05–55) while later hours have 12.
    fun emitCustom() {
        val hour = hours[hourIndex.coerceIn(0, hours.lastIndex)]
        val minutes = times.filter { it.hour == hour }.map { it.minute }
        val minute = minutes[minuteIndex.coerceIn(0, minutes.lastIndex)]
        onTimeSelected(LocalTime.of(hour, minute))
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Chip(
            label = "К ${etaTime.format(HHMM)}",
            selected = nowMode == "eta",
            onClick = {
                nowMode = "eta"
                onTimeSelected(etaTime)
            },
        )
        Chip(
            label = "+30 мин",
            selected = nowMode == "plus30",
            onClick = {
                nowMode = "plus30"
                onTimeSelected(plus30Time)
            },
        )
        Chip(
            label = "Своё",
            selected = nowMode == "custom",
            onClick = {
                nowMode = "custom"
                emitCustom()
            },
        )
    }

    if (nowMode == "custom") {
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A new hour resets the minute to index 0, so the hour's first slot is emitted at
            // once.
            WheelPicker(
                items = hours.map { "%02d".format(it) },
                selectedIndex = hourIndex,
                onSelected = {
                    hourIndex = it
                    minuteIndex = 0
                    emitCustom()
                },
                modifier = Modifier.weight(1f),
            )
            // Keying on hourIndex creates a fresh minute wheel for each hour, so it starts from
            // the reset minuteIndex rather than keeping the old position.
            key(hourIndex) {
                WheelPicker(
                    items = times
                        .filter { it.hour == hours[hourIndex.coerceIn(0, hours.lastIndex)] }
                        .map { "%02d".format(it.minute) },
                    selectedIndex = minuteIndex,
                    onSelected = {
                        minuteIndex = it
                        emitCustom()
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip uses the info color with a white label.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 13.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = StorefrontColors.info,
            selectedLabelColor = Color.White,
        ),
    )
}

/**
 * DATE maps to itself; the sheet does not call this on DATE, because Back there closes the sheet.
 */
private fun prevStep(step: Step): Step = when (step) {
    Step.DATE -> Step.DATE
    Step.TIME -> Step.DATE
    Step.NOTE -> Step.TIME
}

/**
 * Walks day by day up to endInclusive, so 14 gives 15 entries.
 */
private fun buildDates(today: LocalDate): List<LocalDate> {
    val result = mutableListOf<LocalDate>()
    var cursor = today
    val endInclusive = today.plusDays(DATE_RANGE_DAYS.toLong())
    while (!cursor.isAfter(endInclusive)) {
        result.add(cursor)
        cursor = cursor.plusDays(1)
    }
    return result
}

private fun dateLabel(date: LocalDate, zone: ZoneId): String {
    val today = LocalDate.now(zone)
    val formatted = date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    return when (date) {
        today -> "Сегодня · $formatted"
        today.plusDays(1) -> "Завтра · $formatted"
        else -> formatted
    }
}

/**
 * Доступное время на дату с шагом [MINUTE_STEP]. Возвращает пустой список,
 * если на выбранную дату не осталось доступного времени.
 */
private fun buildTimes(date: LocalDate, localNow: LocalDateTime): List<LocalTime> {
    val today = localNow.toLocalDate()
    // Seconds are dropped so the current minute counts when it falls on a step: at 10:05:40, 10:05
    // is still offered. Other dates start from midnight.
    val currentTime = if (date == today) localNow.toLocalTime().withSecond(0).withNano(0) else LocalTime.MIDNIGHT
    val currentMinutes = currentTime.hour * 60 + currentTime.minute
    // Rounds up to a multiple of the step: 10:03 is 603 minutes, (603 + 4) / 5 * 5 = 605, which
    // gives 10:05.
    val startRaw = ((currentMinutes + MINUTE_STEP - 1) / MINUTE_STEP) * MINUTE_STEP
    var startMinutes = if (startRaw < currentMinutes) startRaw + MINUTE_STEP else startRaw
    // 23:55 (1435 minutes) is the last slot, so from 23:56 onward today has no slots.
    if (startMinutes > 23 * 60 + 55) return emptyList()

    val result = mutableListOf<LocalTime>()
    // A date other than today gets all 288 slots from 00:00 to 23:55.
    while (startMinutes <= 23 * 60 + 55) {
        result.add(LocalTime.of(startMinutes / 60, startMinutes % 60))
        startMinutes += MINUTE_STEP
    }
    return result
}

/**
 * Первое доступное время на дату; если его нет — полдень.
 */
private fun firstAvailableTime(date: LocalDate, zone: ZoneId, localNow: LocalDateTime): LocalTime {
    // Noon is returned only when the date has no slots left, that is, today after 23:55.
    return buildTimes(date, localNow).firstOrNull() ?: LocalTime.NOON
}

/**
 * Picks the slot with the smallest absolute gap in seconds of the day, taking the earlier slot on
 * a tie. There is no wrap past midnight, so a target of 23:59 against 00:00 and 23:55 picks 23:55.
 * TimeStep calls this only after returning early on an empty list.
 */
private fun List<LocalTime>.snap(target: LocalTime): LocalTime = minByOrNull {
    kotlin.math.abs(it.toSecondOfDay() - target.toSecondOfDay())
} ?: first()
