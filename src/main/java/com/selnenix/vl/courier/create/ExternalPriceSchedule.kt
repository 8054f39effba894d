/*
 * Parses a JSON price schedule, decides whether it can be used for a point and its order
 * conditions, and formats interval labels. parseExternalPriceSchedule builds the intervals first
 * and then passes them to parseExternalWalletStatus; door delivery comes from
 * parseExternalDoorDelivery. isUsable parses every timestamp string again and checks it against
 * the conditions. Interval ends are exclusive, so both isUsable and the label treat end minus
 * sixty seconds as the last included minute.
 */
package com.selnenix.vl.courier.create

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONObject

data class ExternalPriceSchedule(
    val pointId: Int,
    val timezone: String,
    val serverNow: String,
    val validUntil: String,
    val available: Boolean,
    val reason: String? = null,
    val availableFrom: String? = null,
    val availableUntil: String? = null,
    val intervals: List<ExternalPriceInterval> = emptyList(),
    val walletStatus: ExternalWalletStatus = ExternalWalletStatus(),
    val doorDelivery: ExternalDoorDelivery = ExternalDoorDelivery()
) {
    /**
     * Any exception inside runCatching, from parsing or from conditions, gives false instead of
     * propagating.
     */
    fun isUsable(point: Int, conditions: ExternalOrderConditions): Boolean = runCatching {
        if (!available || pointId != point || timezone != conditions.timezone) return@runCatching false
        if (intervals.isEmpty() || intervals.size > 256) return@runCatching false
        if (doorDelivery.selected && !doorDelivery.available) return@runCatching false
        val now = Instant.parse(serverNow)
        val validTime = Instant.parse(validUntil)
        // The schedule must still be valid at server time; equal instants already count as
        // expired.
        if (validTime <= now) return@runCatching false
        var previousEnd: Instant? = null
        for (interval in intervals) {
            val start = Instant.parse(interval.startAt)
            val end = Instant.parse(interval.endAt)
            // Each interval needs bounds on whole minutes and a length of at least one minute. It
            // must not start before the previous end, though touching is allowed. For
            // 10:00Z–10:30Z, permits is asked about 10:00 and 10:29, the first and last included
            // minutes.
            if (interval.price < 0 || start >= end || end.epochSecond - start.epochSecond < 60L ||
                start.nano != 0 || end.nano != 0 ||
                start.epochSecond % 60 != 0L || end.epochSecond % 60 != 0L ||
                previousEnd?.let { start < it } == true ||
                !conditions.permits(interval.startAt, serverNow) ||
                !conditions.permits(end.minusSeconds(60).toString(), serverNow)
            ) {
                return@runCatching false
            }
            // With a base price, the difference must equal the door surcharge: price 150 with base
            // 120 passes only if appliedSurcharge is 30.
            interval.basePrice?.let { base ->
                if (base < 0 || base > interval.price ||
                    interval.price - base != doorDelivery.appliedSurcharge
                ) return@runCatching false
            }
            previousEnd = end
        }
        val firstStart = intervals.first().startAt
        val lastEnd = intervals.last().endAt
        // The advertised window must match the interval span exactly; a null availableFrom or
        // availableUntil makes Instant.parse throw, which also gives false.
        Instant.parse(availableFrom) == Instant.parse(firstStart) &&
            Instant.parse(availableUntil) == Instant.parse(lastEnd)
    }.getOrDefault(false)
}

fun parseExternalPriceSchedule(json: JSONObject): ExternalPriceSchedule {
    val intervalsJson = json.getJSONArray("intervals")
    require(intervalsJson.length() <= 256)
    val doorDelivery = parseExternalDoorDelivery(json.optJSONObject("door_delivery"))
    // Only the exact status text available counts; any other value marks the schedule unavailable.
    val available = json.getString("availability_status") == "available"
    val intervals = (0 until intervalsJson.length()).map { index ->
        val payload = intervalsJson.getJSONObject(index)
        // get throws when price_tokens is missing; 12.5 fails the whole-number check and
        // 2147483648 fails the range.
        val priceValue = payload.get("price_tokens")
        // Price must be a whole, non-negative number that fits into an Int
        require(
            priceValue is Number && priceValue.toDouble().isFinite() &&
                priceValue.toDouble() == priceValue.toLong().toDouble() &&
                priceValue.toLong() in 0L until 2147483648L
        )
        // A base price that is absent or not a number becomes null instead of failing; a
        // fractional one fails the require.
        val basePrice = (payload.opt("base_price_tokens") as? Number)?.let {
            require(it.toDouble().isFinite() && it.toDouble() == it.toLong().toDouble())
            it.toInt()
        }
        ExternalPriceInterval(
            startAt = payload.getString("start_at"),
            endAt = payload.getString("end_at"),
            price = priceValue.toInt(),
            basePrice = basePrice
        )
    }
    return ExternalPriceSchedule(
        pointId = json.getInt("point_id"),
        timezone = json.getString("timezone"),
        serverNow = json.getString("server_now"),
        validUntil = json.getString("valid_until"),
        available = available,
        reason = json.optString("reason").takeIf(String::isNotBlank)?.takeUnless { it == "null" },
        availableFrom = json.optString("available_from").takeIf(String::isNotBlank)?.takeUnless { it == "null" },
        availableUntil = json.optString("available_until").takeIf(String::isNotBlank)?.takeUnless { it == "null" },
        intervals = intervals,
        walletStatus = parseExternalWalletStatus(json.optJSONObject("wallet_status"), intervals),
        doorDelivery = doorDelivery
    )
}

fun parseExternalDoorDelivery(json: JSONObject?): ExternalDoorDelivery {
    if (json == null) return ExternalDoorDelivery()
    // A missing, fractional or out-of-range surcharge (outside 0..100000) replaces the whole
    // object with the default.
    val surcharge = (json.opt("surcharge_tokens") as? Number)
        ?.takeIf {
            it.toDouble().isFinite() && it.toDouble() == it.toLong().toDouble() &&
                it.toLong() in 0L..100000L
        }
        ?.toInt() ?: return ExternalDoorDelivery()
    val available = json.optBoolean("available", false)
    val selected = json.optBoolean("selected", false)
    // Unavailable delivery is kept only with a zero surcharge; otherwise the default replaces it.
    return if (!available && surcharge != 0) ExternalDoorDelivery() else ExternalDoorDelivery(available, selected, surcharge)
}

fun wizardPriceIntervalLabel(interval: ExternalPriceInterval, timezone: String, serverNow: String): String {
    val zone: ZoneId = ZoneId.of(timezone)
    val start: ZonedDateTime = Instant.parse(interval.startAt).atZone(zone)
    // Taking off a minute shows the last included minute and keeps an interval that ends at local
    // midnight on its start day, so 23:00–00:00 renders as 23:00–23:59.
    val end: ZonedDateTime = Instant.parse(interval.endAt).minusSeconds(60).atZone(zone)
    val now: LocalDate = Instant.parse(serverNow).atZone(zone).toLocalDate()
    val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM · HH:mm")
    return if (start.toLocalDate() == end.toLocalDate()) {
        // Single-day ranges on today's date omit the date, as in 10:00–11:59; other days add
        // dd.MM, and multi-day ranges show date and time at both ends.
        val startFormat: DateTimeFormatter = if (start.toLocalDate() == now) timeFormat else dateTimeFormat
        "${start.format(startFormat)}–${end.format(timeFormat)}"
    } else {
        "${start.format(dateTimeFormat)} — ${end.format(dateTimeFormat)}"
    }
}
