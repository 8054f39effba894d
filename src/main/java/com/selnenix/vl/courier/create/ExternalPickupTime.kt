/*
 * Decides which partner pickup times the order wizard may offer or accept, using the conditions'
 * city timezone and server time instead of the device clock. isPartnerDay and permitsPartnerPickup
 * check a single instant; permitsPickedTime adds the state's price schedule checks on top.
 * forPartnerDay cuts a schedule down to the city's current day, and the remaining helpers turn
 * typed text, quick offsets or five-minute slots into ISO instants that go through the same
 * checks. Nearly every function is wrapped in runCatching, so a null or unparsable value or zone
 * yields false, null or a fallback label instead of an exception.
 */
package com.selnenix.vl.courier.create

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

const val NO_SAME_DAY_PICKUP = "На сегодня оформление доставки из этого ресторана недоступно"

/**
 * Accepts only ISO-8601 text with an offset or Z; anything else throws, which the callers catch.
 */
fun externalPickupInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()

fun ExternalOrderConditions.isPartnerDay(
    iso: String?,
    serverNow: String?
): Boolean = runCatching {
    val zone = ZoneId.of(timezone)
    when (pickupDayPolicy) {
        // Both instants become local dates in the city zone, so 22:30Z and 20:00Z fail in a UTC+3
        // zone: the pickup is already 01:30 the next day. A null argument throws and ends as
        // false.
        ExternalPickupDayPolicy.SAME_CITY_DAY -> externalPickupInstant(requireNotNull(iso))
            .atZone(zone).toLocalDate() == externalPickupInstant(requireNotNull(serverNow)).atZone(zone).toLocalDate()
    }
}.getOrDefault(false)

fun ExternalOrderConditions.permitsPartnerPickup(
    iso: String?,
    serverNow: String?
): Boolean = runCatching {
    // permits runs only after the same-day check passes, and gets the pickup reformatted as a Z
    // instant.
    isPartnerDay(iso, serverNow) && permits(externalPickupInstant(requireNotNull(iso)).toString(), serverNow)
}.getOrDefault(false)

fun ExternalPriceSchedule.forPartnerDay(conditions: ExternalOrderConditions): ExternalPriceSchedule {
    // An unavailable schedule comes back unchanged, with its own reason.
    if (!available) return this
    val zone = ZoneId.of(conditions.timezone)
    // No runCatching here, so an unparsable serverNow, interval or zone throws to the caller.
    val today = Instant.parse(serverNow).atZone(zone).toLocalDate()
    // The day bounds come from atStartOfDay in the zone, so a day shortened or lengthened by a
    // clock change still gets its real length.
    val dayStart = today.atStartOfDay(zone).toInstant()
    val dayEnd = today.plusDays(1).atStartOfDay(zone).toInstant()
    val sameDay = intervals.mapNotNull { interval ->
        val start = maxOf(Instant.parse(interval.startAt), dayStart)
        val end = minOf(Instant.parse(interval.endAt), dayEnd)
        // Each interval is clipped to [dayStart, dayEnd) and dropped if nothing is left: a
        // 22:00–02:00 local interval becomes 22:00–24:00.
        if (start >= end) null else interval.copy(startAt = start.toString(), endAt = end.toString())
    }
    // availableFrom and availableUntil come from the first and last kept intervals in list order.
    return copy(
        available = sameDay.isNotEmpty(),
        reason = if (sameDay.isEmpty()) "NO_SAME_DAY_PICKUP" else reason,
        availableFrom = sameDay.firstOrNull()?.startAt,
        availableUntil = sameDay.lastOrNull()?.endAt,
        intervals = sameDay,
        walletStatus = walletStatus.forIntervals(sameDay)
    )
}

fun ExternalOrderWizardState.permitsPickedTime(iso: String?): Boolean = runCatching {
    // Returning false is a non-local return from the function, since runCatching is inline.
    val conditions = conditions ?: return false
    val serverNow = serverNow ?: return false
    val picked = Instant.parse(iso)
    conditions.permitsPartnerPickup(iso, serverNow) &&
        priceScheduleIsCurrent &&
        Instant.parse(serverNow) < Instant.parse(priceSchedule?.validUntil) &&
        !priceSchedule?.intervals.isNullOrEmpty() &&
        priceSchedule?.intervals.orEmpty().any { picked >= Instant.parse(it.startAt) && picked < Instant.parse(it.endAt) }
}.getOrDefault(false)

fun externalTodayLabel(serverNow: String?, timezone: String): String = runCatching {
    // The date is today in the city, not on the device; the month names are indexed by monthValue
    // - 1.
    val date = Instant.parse(serverNow).atZone(ZoneId.of(timezone)).toLocalDate()
    val months = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")
    "Сегодня, ${date.dayOfMonth} ${months[date.monthValue - 1]}"
}.getOrDefault("Уточняем дату по времени города…")

/**
 * Catches nonexistent or ambiguous local times in the selected city.
 */
fun externalExactPickupIso(
    text: String,
    date: LocalDate,
    timezone: String
): String? = runCatching {
    // Only colons are stripped, so "9:30" gives three digits and is rejected while "09:30" and
    // "0930" pass.
    val digits = text.replace(":", "")
    if (!Regex("[0-9]{4}").matches(digits)) return null
    // An hour above 23 or a minute above 59 makes LocalTime.of throw, which ends as null.
    val local = date.atTime(LocalTime.of(digits.take(2).toInt(), digits.takeLast(2).toInt()))
    val zone = ZoneId.of(timezone)
    // A clock-change gap gives zero valid offsets and an overlap gives two; both return null.
    if (zone.rules.getValidOffsets(local).size != 1) return null
    local.atZone(zone).toInstant().toString()
}.getOrNull()

/**
 * Builds a pickup time [minutes] after [ExternalOrderWizardState.serverNow], rounded up to a whole minute;
 * null when the state does not permit that time.
 */
fun externalQuickPickup(
    state: ExternalOrderWizardState,
    minutes: Long
): String? = runCatching {
    val serverNow = Instant.parse(state.serverNow)
    val exactTarget = serverNow.plusSeconds(minutes * 60)
    val wholeMinute = exactTarget.truncatedTo(ChronoUnit.MINUTES)
    // 10:00:20 plus 15 minutes is 10:15:20, truncated to 10:15 and bumped to 10:16; an exact
    // 10:15:00 stays.
    val target = (if (wholeMinute < exactTarget) wholeMinute.plusSeconds(60) else wholeMinute).toString()
    target.takeIf { state.permitsPickedTime(it) }
}.getOrNull()

/**
 * The five-minute pickup slots of [date] in the conditions' city that the conditions permit at the
 * server time; none without conditions or server time.
 */
fun externalPickupTimes(conditions: ExternalOrderConditions?, date: LocalDate, serverNow: String?): List<LocalTime> {
    if (conditions == null || serverNow == null) return emptyList()
    val zone = runCatching { ZoneId.of(conditions.timezone) }.getOrNull() ?: return emptyList()
    // 288 slots from 00:00 to 23:55; a slot inside a clock-change gap is moved forward by atZone
    // before the check.
    return (0 until 24 * 60 step 5).map { LocalTime.of(it / 60, it % 60) }.filter { time ->
        conditions.permitsPartnerPickup(date.atTime(time).atZone(zone).toInstant().toString(), serverNow)
    }
}
