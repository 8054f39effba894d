/*
 * Date and time helpers for picking a delivery slot. They find the earliest allowed minute, list
 * 14 days from a start date and the 5-minute slots of a day, snap a time to the nearest slot, and
 * turn the chosen date and time into a UTC instant string. Other helpers read the minimum lead
 * minutes out of a server error text and clean up a text field. courierCreateBuildAvailableTimes
 * takes the earliest moment from courierCreateMinScheduledDateTime as its minDateTime to cut the
 * slots on that date.
 */
package com.selnenix.vl.courier.create

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Spacing of the offered times, and the step that the first slot is rounded up to.
 */
internal const val TIME_PICKER_MINUTE_STEP = 5

/**
 * Время доставки по умолчанию, если у выбранной зоны оно не задано или не положительно.
 */
internal const val DEADLINE_OFFSET_MINUTES = 75L

private const val DATE_PICKER_DAYS_RANGE = 14

internal const val SUBMIT_GUARD_MINUTES = 5L

/**
 * Returns the default when no zone matches selectedZoneId, as well as when the matching zone's
 * value is null, zero or negative.
 */
internal fun CourierCreateUiState.courierCreateDeliveryMinutes(): Long {
    val zone = availableZones.firstOrNull { it.id == selectedZoneId }
    return zone?.deliveryMinutes?.takeIf { it > 0 }?.toLong() ?: DEADLINE_OFFSET_MINUTES
}

/**
 * Adds the lead (a negative lead counts as 0) to the current time in the zone and rounds up to a
 * whole minute. For example, 10:07:30 plus 5 gives 10:12:30, which becomes 10:13, while 10:12:00
 * stays as it is.
 */
internal fun courierCreateMinScheduledDateTime(timezone: ZoneId, leadMinutes: Int): LocalDateTime {
    val minLead = leadMinutes.coerceAtLeast(0)
    val nowWithLead = LocalDateTime.now(timezone).plusMinutes(minLead.toLong())
    val truncated = nowWithLead.withSecond(0).withNano(0)
    return if (nowWithLead.second > 0 || nowWithLead.nano > 0) {
        truncated.plusMinutes(1)
    } else {
        truncated
    }
}

/**
 * Returns DATE_PICKER_DAYS_RANGE consecutive days, starting with minDate itself.
 */
internal fun courierCreateBuildScheduleDates(minDate: LocalDate): List<LocalDate> =
    List(DATE_PICKER_DAYS_RANGE) { index -> minDate.plusDays(index.toLong()) }

internal fun courierCreateFormatDateOption(date: LocalDate, timezone: ZoneId): String {
    val today = LocalDate.now(timezone)
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    return when (date) {
        today -> "Сегодня, ${date.format(formatter)}"
        today.plusDays(1) -> "Завтра, ${date.format(formatter)}"
        else -> date.format(formatter)
    }
}

/**
 * Only on the same date as minDateTime does the list start at that time; other days start at
 * midnight. For a minimum of 10:13, 613 minutes rounds up to 615, so the slots run 10:15, 10:20
 * and so on up to 23:55. A minimum after 23:55 gives an empty list.
 */
internal fun courierCreateBuildAvailableTimes(
    targetDate: LocalDate,
    minDateTime: LocalDateTime,
): List<LocalTime> {
    val minTime = if (targetDate == minDateTime.toLocalDate()) {
        minDateTime.toLocalTime().withSecond(0).withNano(0)
    } else {
        LocalTime.MIDNIGHT
    }
    val minTotalMinutes = minTime.hour * 60 + minTime.minute
    var minute = ((minTotalMinutes + TIME_PICKER_MINUTE_STEP - 1) / TIME_PICKER_MINUTE_STEP) * TIME_PICKER_MINUTE_STEP
    if (minute < minTotalMinutes) minute += TIME_PICKER_MINUTE_STEP
    val lastMinuteOfDay = 23 * 60 + 55
    if (minute > lastMinuteOfDay) return emptyList()
    return buildList {
        var totalMinutes = minute
        while (totalMinutes <= lastMinuteOfDay) {
            add(LocalTime.of(totalMinutes / 60, totalMinutes % 60))
            totalMinutes += TIME_PICKER_MINUTE_STEP
        }
    }
}

/**
 * Picks the option closest in seconds of day, and on a tie the earlier option in the list. options
 * must not be empty, because first() throws on an empty list.
 */
internal fun courierCreateSnapToNearestTime(options: List<LocalTime>, target: LocalTime): LocalTime =
    options.minByOrNull { kotlin.math.abs(it.toSecondOfDay() - target.toSecondOfDay()) } ?: options.first()

/**
 * Reads the date and time as wall-clock time in the given zone, and Instant.toString prints the
 * result in ISO-8601 UTC with a trailing Z.
 */
internal fun courierCreateFormatScheduledForIso(date: LocalDate, time: LocalTime, timezone: ZoneId): String =
    java.time.ZonedDateTime.of(LocalDateTime.of(date, time), timezone).toInstant().toString()

/**
 * Бэк отдаёт текст вида
 * `"scheduled_for must be at least 5 minutes from now"`. Цифру вытаскиваем.
 * Возвращает null если формат не распознан.
 */
internal fun courierCreateParseServerMinLeadMinutes(responseBody: String?): Int? {
    if (responseBody.isNullOrBlank()) return null
    val match = Regex(
        pattern = """scheduled_for\s+must\s+be\s+at\s+least\s+(\d+)\s+minutes\s+from\s+now""",
        options = setOf(RegexOption.IGNORE_CASE),
    ).find(responseBody) ?: return null
    // A number too large for Int makes toIntOrNull return null.
    return match.groupValues.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(0)
}

/**
 * Убирает из значения литерал `"null"` и схлопывает пробелы.
 */
internal fun String?.courierSanitizeField(): String {
    if (isNullOrBlank()) return ""
    // Only whole words are removed, in any case, so "a NULL b" becomes "a b" but "nullable" is
    // left alone.
    val withoutNullLiteral = replace(Regex("""\bnull\b""", RegexOption.IGNORE_CASE), "")
    return withoutNullLiteral.replace(Regex("""\s+"""), " ").trim()
}
