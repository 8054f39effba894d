/*
 * Parses date-time strings from the server into instants and formats them for display in a
 * caller-given time zone, with a fixed fallback zone when the zone text is blank or invalid.
 * Parsing tries offset, zoned, ISO local and then space-separated local forms in turn, and the
 * first success wins. Formatting calls the same parser and shows the raw text when nothing parses.
 */
package com.selnenix.vl

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object FoodDateTime {
    private val fallbackZoneId = ZoneId.of("Europe/Moscow")
    private val legacyServerFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun resolveZoneId(timezoneRaw: String?): ZoneId {
        val normalized = timezoneRaw?.trim().orEmpty()
        if (normalized.isBlank()) return fallbackZoneId
        // ZoneId.of throws on an unknown or malformed ID, and runCatching turns that into the
        // fallback zone instead of an error.
        return runCatching { ZoneId.of(normalized) }.getOrElse { fallbackZoneId }
    }

    fun parseToInstant(raw: String?, timezoneRaw: String?): Instant? {
        val normalized = raw?.trim().orEmpty()
        // The literal text "null", in any case, counts as no value, just like blank input.
        if (normalized.isBlank() || normalized.equals("null", ignoreCase = true)) return null
        val zoneId = resolveZoneId(timezoneRaw)

        // Order matters: forms with an offset or zone keep their own, and only offset-less local
        // text is read in the resolved zone.
        return runCatching { OffsetDateTime.parse(normalized).toInstant() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(normalized).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(normalized).atZone(zoneId).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(normalized, legacyServerFormatter).atZone(zoneId).toInstant() }.getOrNull()
    }

    fun format(
        raw: String?,
        timezoneRaw: String?,
        pattern: String = "dd.MM.yyyy HH:mm",
    ): String {
        // Unparseable input is shown trimmed as-is, and blank or null input becomes "-".
        val instant = parseToInstant(raw, timezoneRaw) ?: return raw?.trim().orEmpty().ifBlank { "-" }
        return formatInstant(instant, timezoneRaw, pattern)
    }

    fun formatInstant(
        instant: Instant,
        timezoneRaw: String?,
        pattern: String = "dd.MM.yyyy HH:mm",
    ): String {
        // The Russian locale affects month and weekday names in patterns such as MMM or EEEE.
        val formatter = DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru-RU"))
        return instant.atZone(resolveZoneId(timezoneRaw)).format(formatter)
    }

    fun toServerIso(date: Date, timezoneRaw: String?): String {
        val zoneId = resolveZoneId(timezoneRaw)
        // The output carries the resolved zone's offset, not UTC Z.
        return date.toInstant().atZone(zoneId).toOffsetDateTime()
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
