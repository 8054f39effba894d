/*
 * Holds an external order's conditions and decides whether a requested pickup time is allowed:
 * late enough after the server time and inside that day's opening window, or inside the tail of
 * the previous day's overnight window.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.CourierWorkingHoursDto
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

data class ExternalOrderConditions(
    val fingerprint: String,
    val text: String,
    val timezone: String,
    val hours: List<CourierWorkingHoursDto>,
    val minLeadMinutes: Int,
    val partnerUrl: String?,
    val title: String,
    val address: String,
    val preparationMinutes: Int,
    val partnerButtonLabel: String? = null,
    val pickupDayPolicy: ExternalPickupDayPolicy = ExternalPickupDayPolicy.SAME_CITY_DAY,
    val courierFirst: Boolean = false,
    val requiresOrderNumber: Boolean = true,
) {
    /**
     * Any exception, such as an unknown timezone or an unparsable time, gives false through
     * getOrDefault.
     */
    fun permits(iso: String, serverNow: String? = null): Boolean = runCatching {
        val pickup = externalPickupInstant(iso)
        // With minLeadMinutes 30, pickup must fall at least 1800 seconds after serverNow; without
        // serverNow the lead is not checked.
        if (serverNow != null && pickup < externalPickupInstant(serverNow).plusSeconds(minLeadMinutes * 60L)) return false
        val zoned = pickup.atZone(ZoneId.of(timezone))
        // With no configured hours, any time that passed the lead check is allowed.
        if (hours.isEmpty()) return true
        // singleOrNull treats duplicate entries for a day as no hours.
        val today = hours.singleOrNull { it.dayOfWeek == zoned.dayOfWeek.value }
        val yesterday = hours.singleOrNull { it.dayOfWeek == zoned.minusDays(1).dayOfWeek.value }
        val time = zoned.toLocalTime()
        fun window(day: CourierWorkingHoursDto?): Pair<LocalTime, LocalTime>? {
            if (day == null || day.isClosed || day.openTime == null || day.closeTime == null) return null
            return LocalTime.parse(day.openTime) to LocalTime.parse(day.closeTime)
        }
        // Close is exclusive; for 22:00–02:00 only 22:00 to midnight counts here, and equal open
        // and close never match.
        fun inWindow(start: LocalTime, end: LocalTime): Boolean = when {
            start < end -> time >= start && time < end
            end < start -> time >= start
            else -> false
        }
        window(today)?.let { (start, end) -> if (inWindow(start, end)) return true }
        // An overnight window from the previous day still covers the early hours of today.
        window(yesterday)?.let { (start, end) -> if (end < start && time < end) return true }
        false
    }.getOrDefault(false)

    /**
     * A null or blank label falls back to the fixed Russian text.
     */
    val partnerButtonText: String
        get() = partnerButtonLabel?.takeIf { it.isNotBlank() } ?: "Открыть сайт партнёра"
}

/**
 * The point's external-order conditions. The fingerprint changes with any text the customer
 * accepts, so changed terms must be accepted again.
 */
fun externalOrderConditions(point: CourierPointDetailDto): ExternalOrderConditions {
    val text = listOfNotNull(point.rulesText, point.externalOrderInstructions, point.externalOrderPaymentNote)
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
        .ifBlank { "Курьер заберёт готовый заказ в ресторане и доставит по вашему адресу. Доставка оплачивается кристаллами." }
    return ExternalOrderConditions(
        fingerprint = "${point.id}:${point.updatedAt.orEmpty()}:${text.hashCode()}",
        text = text,
        timezone = point.serviceCityTimezone?.takeIf { it.isNotBlank() } ?: "Europe/Moscow",
        hours = point.workingHours,
        minLeadMinutes = point.minLeadMinutes.coerceAtLeast(0),
        partnerUrl = point.externalOrderUrl,
        title = point.title,
        address = point.address,
        preparationMinutes = point.externalOrderPreparationMinutes ?: point.minLeadMinutes,
        partnerButtonLabel = point.externalOrderButtonLabel,
    )
}
