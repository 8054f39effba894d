/*
 * Turns a loosely formatted timestamp string into a day.month.year date string in the device's
 * default time zone, or into null when no supported format matches.
 */
package com.selnenix.vl.directory

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatDirectoryDate(raw: String?): String? {
    // Blank input and the literal text null both give null rather than a parse attempt.
    val s = raw?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: return null
    val zone = ZoneId.systemDefault()
    // Stricter formats are tried first. Values with a zone or offset are shifted into the local
    // zone, zone-less values keep their own date, and the last fallback parses only the first ten
    // characters, so trailing time text is ignored.
    val date =
        runCatching { Instant.parse(s).atZone(zone).toLocalDate() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).atZoneSameInstant(zone).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(s.take(10)) }.getOrNull()
            ?: return null
    return date.format(RU_DATE)
}

private val RU_DATE: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.forLanguageTag("ru-RU"))
