/*
 * Pure helpers for a free-courier booking screen: the date list, 5-minute pickup times limited by
 * the seller's weekly working hours and the earliest allowed moment, moving an instant into the
 * next open slot, and the texts for arrival time, zone price, zone fit and warnings. Working hours
 * flow through pickupWindowForDate into buildFreeCourierAvailableTimes, which
 * snapInstantIntoPickupWindow calls once per day. No state is shared; only the clock is read.
 */
package com.selnenix.vl.food_seller.call

import com.selnenix.vl.CourierZoneResolutionDto
import com.selnenix.vl.FoodSellerPickupWorkingHoursDto
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Added to every minimum lead time, so a 30-minute lead becomes 35.
 */
private const val SCHEDULE_SAFETY_MINUTES = 5

/**
 * Negative leads count as zero, so -10 yields 5.
 */
internal fun resolveFreeCourierMinLeadWithBuffer(minLeadMinutes: Int): Int =
    minLeadMinutes.coerceAtLeast(0) + SCHEDULE_SAFETY_MINUTES

private const val DATE_PICKER_DAYS_RANGE = 14

/**
 * Both ends are inclusive, so the list holds 15 consecutive dates.
 */
internal fun buildFreeCourierScheduleDates(minDate: LocalDate): List<LocalDate> {
    val maxDate = minDate.plusDays(DATE_PICKER_DAYS_RANGE.toLong())
    val result = mutableListOf<LocalDate>()
    var cursor = minDate
    while (!cursor.isAfter(maxDate)) {
        result += cursor
        cursor = cursor.plusDays(1)
    }
    return result
}

internal fun formatFreeCourierScheduleDateOption(date: LocalDate, zoneId: ZoneId): String {
    // Today is read from the clock in the given zone on each call, so the labels change at that
    // zone's midnight.
    val today = LocalDate.now(zoneId)
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    return when (date) {
        today -> "Сегодня, ${date.format(formatter)}"
        today.plusDays(1) -> "Завтра, ${date.format(formatter)}"
        else -> date.format(formatter)
    }
}

private const val TIME_PICKER_MINUTE_STEP = 5

/**
 * Parses H:MM or HH:MM clock text into minutes since midnight, returning null for blank, malformed
 * or out-of-range input: "9:30" gives 570, while "24:00" gives null.
 */
private fun clockToMinutes(value: String?): Int? {
    val text = value?.trim().orEmpty()
    if (text.isEmpty()) return null
    val parts = text.split(":")
    if (parts.size != 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour * 60 + minute
}

/**
 * Returns the inclusive minute range when pickup is open, or null when the day is closed.
 */
private fun pickupWindowForDate(
    date: LocalDate,
    workingHours: List<FoodSellerPickupWorkingHoursDto>,
): IntRange? {
    // No schedule at all means open around the clock; a schedule without this weekday, or with
    // unparseable times, means closed.
    if (workingHours.isEmpty()) return 0..1439
    val day = workingHours.firstOrNull { it.dayOfWeek == date.dayOfWeek.value } ?: return null
    if (day.isClosed) return null
    val openMin = clockToMinutes(day.openTime) ?: return null
    val closeMin = clockToMinutes(day.closeTime) ?: return null
    // A degenerate window (close at or before open) is treated as a closed day.
    if (closeMin <= openMin) return null
    // The closing minute is exclusive: 09:00–18:00 gives 540..1079, so 18:00 itself is never
    // offered.
    return openMin..(closeMin - 1)
}

/**
 * Lists pickup times in 5-minute steps for one date, starting at the later of the window's opening
 * and minDateTime's time, which applies only on minDateTime's own date.
 */
internal fun buildFreeCourierAvailableTimes(
    targetDate: LocalDate,
    minDateTime: LocalDateTime,
    workingHours: List<FoodSellerPickupWorkingHoursDto> = emptyList(),
): List<LocalTime> {
    val window = pickupWindowForDate(targetDate, workingHours) ?: return emptyList()
    val startTime = if (targetDate == minDateTime.toLocalDate()) {
        minDateTime.toLocalTime().withSecond(0).withNano(0)
    } else {
        LocalTime.MIDNIGHT
    }
    val startMinutes = maxOf(startTime.hour * 60 + startTime.minute, window.first)
    // Rounds the start up to a multiple of the step: 10:02 (602) becomes 605, that is 10:05, while
    // an exact multiple stays as it is.
    var firstMinute = (startMinutes + TIME_PICKER_MINUTE_STEP - 1) / TIME_PICKER_MINUTE_STEP * TIME_PICKER_MINUTE_STEP
    if (firstMinute < startMinutes) firstMinute += TIME_PICKER_MINUTE_STEP
    // Caps the last slot at 23:55 (1435), even for an all-day window.
    val lastMinute = minOf(23 * 60 + 60 - TIME_PICKER_MINUTE_STEP, window.last)
    // The result is empty when the rounded start falls past the window, for example at 17:58 with
    // closing at 18:00.
    if (firstMinute > lastMinute) return emptyList()

    val result = mutableListOf<LocalTime>()
    var minuteOfDay = firstMinute
    while (minuteOfDay <= lastMinute) {
        result += LocalTime.of(minuteOfDay / 60, minuteOfDay % 60)
        minuteOfDay += TIME_PICKER_MINUTE_STEP
    }
    return result
}

// Moves the instant to the first available pickup slot within DATE_PICKER_DAYS_RANGE days;
// returns it unchanged if there is none.
internal fun snapInstantIntoPickupWindow(
    instant: Instant,
    zoneId: ZoneId,
    workingHours: List<FoodSellerPickupWorkingHoursDto>,
): Instant {
    // Without working hours the instant is returned as is, with no rounding to the step.
    if (workingHours.isEmpty()) return instant
    val nowLocal = instant.atZone(zoneId).toLocalDateTime()
    var date = nowLocal.toLocalDate()
    val maxDate = date.plusDays(DATE_PICKER_DAYS_RANGE.toLong())
    // Scans today plus 14 days; only the first date uses the instant's time as a lower bound, and
    // later dates start at opening.
    while (!date.isAfter(maxDate)) {
        val firstTime = buildFreeCourierAvailableTimes(
            targetDate = date,
            minDateTime = nowLocal,
            workingHours = workingHours,
        ).firstOrNull()
        if (firstTime != null) {
            return LocalDateTime.of(date, firstTime).atZone(zoneId).toInstant()
        }
        date = date.plusDays(1)
    }
    return instant
}

/**
 * Picks the option closest to the target in seconds; on a tie, minByOrNull keeps the one that
 * comes first in the list.
 */
internal fun snapToNearestAvailableTime(options: List<LocalTime>, target: LocalTime): LocalTime {
    val targetSeconds = target.toSecondOfDay()
    return options.minByOrNull { abs(it.toSecondOfDay() - targetSeconds) }
        ?: options.first()
}

// Formats the instant with the offset of the given zone.
internal fun instantToServerIso(instant: Instant, zoneId: ZoneId): String =
    instant.atZone(zoneId).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * Minutes are truncated, and leftover minutes are dropped once a full day remains: 1500 minutes
 * gives 1 day and 1 hour, shown as "через 1 дн 1 ч".
 */
internal fun freeCourierArrivalRelative(target: Instant): String {
    val minutes = Duration.between(Instant.now(), target).toMinutes()
    if (minutes < 1) return "уже совсем скоро"
    val days = minutes / (24 * 60)
    val hours = (minutes % (24 * 60)) / 60
    val mins = minutes % 60
    val parts = mutableListOf<String>()
    if (days > 0) parts += "$days дн"
    if (hours > 0) parts += "$hours ч"
    if (mins > 0 && days == 0L) parts += "$mins мин"
    return "через ${parts.joinToString(" ")}"
}

internal fun formatFreeCourierZonePrice(
    zoneId: Int,
    zonePriceMap: Map<Int, Int>,
    zoneErrorMap: Map<Int, Boolean>,
    basePriceTokens: Int?,
): ZonePriceDisplay {
    // An error flag for the zone wins over any known price; otherwise the zone price falls back to
    // the base price, and a missing or negative result is shown as pending.
    if (zoneErrorMap[zoneId] == true) {
        return ZonePriceDisplay("Цена уточняется", false)
    }
    val price = zonePriceMap[zoneId] ?: basePriceTokens
    return if (price != null && price >= 0) {
        ZonePriceDisplay(price.toString(), true)
    } else {
        ZonePriceDisplay("Цена уточняется", false)
    }
}

internal fun freeCourierZoneFitLabel(
    zoneId: Int,
    zoneAddressFit: Map<Int, String>,
    resolution: CourierZoneResolutionDto?,
): String? {
    // Maps the zone's fit status to a label; a resolved fit gets a different text when the
    // resolution came from the outside-contour fallback, and unknown statuses give no label.
    if (resolution == null) return null
    return when (zoneAddressFit[zoneId]) {
        "resolved" ->
            if (resolution.matchedBy == "outside_fallback") {
                "Адрес вне зон — цена по свободной зоне"
            } else {
                "Адрес в этой зоне"
            }
        "allowed" -> "Можно выбрать: адрес вне контуров зон"
        "other" -> "Адрес не в этой зоне"
        else -> null
    }
}

// Combines resolution.pointAvailable and outsideContours with the resolved zone title.
internal fun freeCourierZoneResolutionWarning(resolution: CourierZoneResolutionDto?): String? {
    // Checks run from most to least severe; a null pointAvailable counts as available, so it gives
    // no warning.
    if (resolution == null) return null
    val zoneTitle = resolution.zoneTitle.orEmpty()
    if (resolution.zoneId == null) {
        return "Адрес вне зон доставки: он не попал ни в один контур, " +
            "а свободной зоны в городе нет."
    }
    if (resolution.pointAvailable == false && resolution.outsideContours) {
        return "Адрес вне контуров зон, а свободная зона «$zoneTitle» не подключена к вашей точке."
    }
    if (resolution.pointAvailable == false) {
        return "Адрес находится в зоне «$zoneTitle», но ваша точка её не обслуживает."
    }
    return null
}

internal fun freeCourierZonePriceErrorText(error: String?): String? {
    // Blank errors yield null; one known server message is replaced by a hint to supply
    // coordinates, and any other message passes through trimmed.
    val message = error?.trim().orEmpty()
    if (message.isEmpty()) return null
    return when (message) {
        "Distance zone requires point and delivery coordinates" ->
            "Цена по километрам: вставьте координаты или ссылку на карту"
        else -> message
    }
}

internal fun composeClipboardComment(
    customerComment: String?,
    orderComment: String?,
    appendOrderComment: Boolean,
): String? {
    // The order comment is kept only when appendOrderComment is set; both parts are trimmed,
    // blanks are dropped, and the rest are joined by an empty line, giving null if nothing
    // remains.
    val parts = listOfNotNull(
        customerComment?.trim()?.takeIf { it.isNotBlank() },
        orderComment?.trim()?.takeIf { appendOrderComment && it.isNotBlank() },
    )
    val joined = parts.joinToString("\n\n").trim()
    return joined.ifBlank { null }
}
