/*
 * Turns raw server values into display text for courier screens: timestamps, working-hour
 * schedules, a short name and the status actions a courier may take next. Both timestamp
 * formatters follow one path: they trim the input, resolve the service zone through
 * resolveServiceZone, parse it with parseToServiceLocalDateTime, and differ only in the output
 * pattern and the empty result ("-" versus null). The object holds no mutable state and its
 * formatters are immutable, so calls do not depend on order.
 */
package com.selnenix.vl

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object CourierFormatters {
    private val outputDateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val outputTimeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val serverZoneId: ZoneId = ZoneId.of("Europe/Moscow")

    private val dayNames = mapOf(
        DayOfWeek.MONDAY.value to "Пн",
        DayOfWeek.TUESDAY.value to "Вт",
        DayOfWeek.WEDNESDAY.value to "Ср",
        DayOfWeek.THURSDAY.value to "Чт",
        DayOfWeek.FRIDAY.value to "Пт",
        DayOfWeek.SATURDAY.value to "Сб",
        DayOfWeek.SUNDAY.value to "Вс"
    )

    fun dateTime(raw: String?, serviceTimezoneRaw: String? = null): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return "-"
        val parsed = parseToServiceLocalDateTime(value, resolveServiceZone(serviceTimezoneRaw)) ?: return "-"
        return parsed.format(outputDateTimeFormatter)
    }

    fun timeLabel(raw: String?, serviceTimezoneRaw: String? = null): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null
        val parsed = parseToServiceLocalDateTime(value, resolveServiceZone(serviceTimezoneRaw)) ?: return null
        return parsed.format(outputTimeOnlyFormatter)
    }

    fun serviceZone(raw: String?): ZoneId = resolveServiceZone(raw)

    private fun resolveServiceZone(raw: String?): ZoneId {
        val normalized = raw?.trim().orEmpty()
        if (normalized.isBlank()) return serverZoneId
        // ZoneId.of throws on an unknown ID such as "Mars/Base"; that error is swallowed and the
        // server zone is used, so formatting still succeeds.
        return runCatching { ZoneId.of(normalized) }.getOrDefault(serverZoneId)
    }

    private fun parseToServiceLocalDateTime(value: String, serviceZone: ZoneId): LocalDateTime? {
        // Tries offset, then zoned, then plain local timestamps; plain ones are read as server (Moscow) time.
        // The result is converted into the service zone.
        return runCatching {
            // An explicit offset keeps the instant, so 12:00 at +00:00 shows as 15:00 when the
            // service zone is Europe/Moscow.
            OffsetDateTime.parse(value).atZoneSameInstant(serviceZone).toLocalDateTime()
        }.getOrNull() ?: runCatching {
            ZonedDateTime.parse(value).withZoneSameInstant(serviceZone).toLocalDateTime()
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(value).atZone(serverZoneId).withZoneSameInstant(serviceZone).toLocalDateTime()
        }.getOrNull()
    }

    fun workingHours(rows: List<CourierWorkingHoursDto>, fallback: String? = null): String {
        // A non-blank fallback text wins even when rows are present.
        if (!fallback.isNullOrBlank()) return fallback
        if (rows.isEmpty()) return "График не указан"
        // Each row becomes one line. A day number missing from dayNames prints with its number,
        // and a missing open or close time shows as "--". For example, day 8 opening at 09:00 with
        // no close time gives the "День 8" label followed by "09:00---".
        return rows.joinToString("\n") { row ->
            val day = dayNames[row.dayOfWeek] ?: "День ${row.dayOfWeek}"
            if (row.isClosed) {
                "$day: выходной"
            } else {
                "$day: ${row.openTime ?: "--"}-${row.closeTime ?: "--"}"
            }
        }
    }

    fun firstName(fullName: String?, fallback: String): String {
        val parts = (fullName ?: "").trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        return when {
            // With two or more words the second word is returned, so "A B C" gives "B". A single
            // word is returned as is, and null or blank input gives the fallback.
            parts.size >= 2 -> parts[1]
            parts.isNotEmpty() -> parts.first()
            else -> fallback
        }
    }

    fun jobActions(context: Context, status: String?): List<CourierJobAction> {
        // The status is trimmed and lowercased before matching, and each known status maps to the
        // codes of the next allowed steps. Cancel is offered only for "accepted", and a null or
        // unknown status gives no actions.
        return when (status?.trim()?.lowercase()) {
            "accepted" -> listOf(
                CourierJobAction("to_pickup", context.getString(R.string.courier_job_action_to_pickup)),
                CourierJobAction("canceled", context.getString(R.string.courier_job_action_cancel))
            )
            "to_pickup" -> listOf(
                CourierJobAction("arrived_pickup", context.getString(R.string.courier_job_action_arrived_pickup))
            )
            "arrived_pickup" -> listOf(
                CourierJobAction("picked_up", context.getString(R.string.courier_job_action_picked_up))
            )
            "picked_up" -> listOf(
                CourierJobAction("on_the_way", context.getString(R.string.courier_job_action_on_the_way)),
                CourierJobAction("delivered", context.getString(R.string.courier_job_action_delivered))
            )
            "on_the_way" -> listOf(
                CourierJobAction("delivered", context.getString(R.string.courier_job_action_delivered))
            )
            else -> emptyList()
        }
    }
}
