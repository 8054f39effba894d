/*
 * Picks one local date-time for a courier request by trying its timestamp fields in priority
 * order, each against three string formats.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierRequestSummaryDto
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Returns the first parsable timestamp of the request, preferring the status-specific one
 * (delivered/canceled), then updated, created and scheduled times.
 */
fun courierHistoryMoment(item: CourierRequestSummaryDto, zone: ZoneId): LocalDateTime? {
    // The status is trimmed and lowercased, so " Delivered " still selects deliveredAt; any other
    // status puts null in the first slot, which is then skipped.
    val normalizedStatus = item.status.trim().lowercase()
    listOf(
        when (normalizedStatus) {
            "delivered" -> item.deliveredAt
            "canceled" -> item.canceledAt
            else -> null
        },
        item.updatedAt,
        item.createdAt,
        item.scheduledFor,
    ).forEach { raw ->
        val value = raw?.trim().orEmpty()
        // Blank values and the literal text null fall through to the next candidate.
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return@forEach
        // An offset timestamp is shifted into zone before the offset is dropped; the first
        // successful parse returns at once.
        runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()?.let { return it }
        runCatching { LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }.getOrNull()?.let { return it }
        runCatching { LocalDate.parse(value).atStartOfDay() }.getOrNull()?.let { return it }
    }
    return null
}
