/*
 * Turns raw delivery-request strings into display text, local times and zones. Parsing goes
 * through parseToLocalDateTime, which converts into a target zone that resolveServiceCityZone
 * usually supplies. The formatters then render that local time, and they return empty text, null
 * or the raw input instead of throwing.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierRequestDetailDto
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object CourierRequestDetailFormat {
  // Timestamps without an offset are treated as server wall-clock time in the Moscow timezone.
  private val serverZoneId: ZoneId = ZoneId.of("Europe/Moscow")
  /**
   * Matches space-separated timestamps that the ISO parsers reject.
   */
  private val serverDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
      "yyyy-MM-dd HH:mm:ss")
  /**
   * Drops the year: 3 March at 09:05 renders as "03.03 • 09:05".
   */
  private val outputFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM • HH:mm")

  /**
   * Treats blank text and "null" in any letter case as absent.
   */
  fun normalizeOptional(value: String?): String? {
    val normalized = value?.trim().orEmpty()
    if (normalized.isBlank()) return null
    if (normalized.equals("null", ignoreCase = true)) return null
    return normalized
  }

  /**
   * Collapses whitespace and removes stand-alone "null" words, so "null  X" becomes "X"; returns
   * null if nothing remains.
   */
  fun cleanDisplayText(value: String?): String? {
    val normalized = normalizeOptional(value) ?: return null
    return normalized
        .replace(Regex("\\s+"), " ")
        .replace(Regex("\\bnull\\b", RegexOption.IGNORE_CASE), "")
        .trim()
        .takeIf { it.isNotBlank() }
  }

  /**
   * "A B C" gives "B"; a single word is returned as is.
   */
  fun shortenPersonName(fullName: String?): String? {
    val normalized = cleanDisplayText(fullName) ?: return null
    val parts = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (parts.size >= 2) {
      return parts[1].trim().takeIf { it.isNotBlank() }
    }
    return parts.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
  }

  /**
   * Tries offset, zoned, ISO local, then space-separated forms. The two local forms are read as
   * Moscow time, so 12:00 becomes 14:00 for a UTC+5 zone.
   */
  fun parseToLocalDateTime(value: String?, zoneId: ZoneId): LocalDateTime? {
    val normalized = normalizeOptional(value) ?: return null
    return runCatching { OffsetDateTime.parse(normalized).atZoneSameInstant(zoneId).toLocalDateTime() }
        .getOrNull()
        ?: runCatching { ZonedDateTime.parse(normalized).withZoneSameInstant(zoneId).toLocalDateTime() }
            .getOrNull()
        ?: runCatching {
          LocalDateTime.parse(normalized).atZone(serverZoneId).withZoneSameInstant(zoneId).toLocalDateTime()
        }.getOrNull()
        ?: runCatching {
          LocalDateTime.parse(normalized, serverDateTimeFormatter)
              .atZone(serverZoneId)
              .withZoneSameInstant(zoneId)
              .toLocalDateTime()
        }.getOrNull()
  }

  /**
   * Converts back through the same zone, so the parsed instant is kept.
   */
  fun parseToEpochMillis(value: String?, zoneId: ZoneId): Long? {
    val localDateTime = parseToLocalDateTime(value, zoneId) ?: return null
    return localDateTime.atZone(zoneId).toInstant().toEpochMilli()
  }

  /**
   * Unparseable text is shown as is; absent input gives an empty string.
   */
  fun formatShortDateTime(value: String?, zoneId: ZoneId): String {
    val normalized = normalizeOptional(value) ?: return ""
    val localDateTime = parseToLocalDateTime(normalized, zoneId) ?: return normalized.trim()
    return localDateTime.format(outputFormatter)
  }

  /**
   * Adds 75 minutes, so 23:00 shows as the next day at 00:15.
   */
  fun resolveDefaultDeadlineFromSchedule(value: String?, zoneId: ZoneId): String {
    val localDateTime = parseToLocalDateTime(value, zoneId) ?: return ""
    return localDateTime.plusMinutes(75).format(outputFormatter)
  }

  /**
   * Uses the current date in the same zone; older or future dates get dd.MM.yyyy.
   */
  fun dateHeaderLabel(value: String?, zoneId: ZoneId): String? {
    val localDate = parseToLocalDateTime(value, zoneId)?.toLocalDate() ?: return null
    val today = LocalDate.now(zoneId)
    return when (localDate) {
      today -> "Сегодня"
      today.minusDays(1) -> "Вчера"
      else -> String.format("%02d.%02d.%04d", localDate.dayOfMonth, localDate.monthValue, localDate.year)
    }
  }

  /**
   * When parsing fails, the fallback yields raw text or empty text, and empty text is shown as a
   * dash.
   */
  fun timeOnly(value: String?, zoneId: ZoneId): String {
    val localTime = parseToLocalDateTime(value, zoneId)?.toLocalTime()
    if (localTime != null) {
      return String.format("%02d:%02d", localTime.hour, localTime.minute)
    }
    return formatShortDateTime(value, zoneId).ifBlank { "—" }
  }

  /**
   * Negatives clamp to zero and minutes never wrap: 3,725,000 ms gives "62:05".
   */
  fun formatTimer(durationMs: Long): String {
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
  }

  /**
   * A malformed timezone ID falls back to Moscow instead of throwing.
   */
  fun resolveServiceCityZone(item: CourierRequestDetailDto): ZoneId {
    val timezoneId = item.pickupPoint?.serviceCityTimezone.orEmpty().trim()
    if (timezoneId.isNotBlank()) {
      return runCatching { ZoneId.of(timezoneId) }.getOrDefault(serverZoneId)
    }
    return serverZoneId
  }
}
