/*
 * Turns raw server values into display text and vetted links: timestamps become Russian relative
 * date labels with a time, counts get the right plural noun, image and share links must pass
 * prefix and whitespace checks, and invite banner settings become a layout flag and a hide
 * deadline. humanDate uses toLocalDate and toLocalTime, each of which calls toZoned, which in turn
 * calls resolveZone, so one raw value is parsed twice per call. The functions keep no state, and
 * the current time comes in as nowMillis.
 */
package com.selnenix.vl

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object CommunityPresentation {
    /** Корень сервера для медиа (например /uploads/…). */
    const val MEDIA_BASE = "https://media.example"

    private const val FALLBACK_TIMEZONE = "Europe/Moscow"
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val SHORT_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM")
    private val FULL_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy")
    /**
     * Genitive month names, indexed by monthValue - 1 in humanDate, so the label stays Russian
     * whatever the device locale.
     */
    private val MONTHS_GENITIVE = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    @JvmStatic
    fun humanDate(
        raw: String?,
        timezoneRaw: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): String {
        // If either parse fails, the result is an empty string rather than a partial label; both
        // helpers run the same parse, so they succeed or fail together.
        val local = toLocalDate(raw, timezoneRaw) ?: return ""
        val time = toLocalTime(raw, timezoneRaw) ?: return ""
        val zone = resolveZone(timezoneRaw)
        // Today is taken in the same resolved zone as the timestamp, so just after local midnight
        // a value counts as today even when its UTC date is still the previous day.
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val dateLabel = when (local) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> {
                // Other dates in the current year omit the year, e.g. "5 марта, 14:30"; dates from
                // any other year append it.
                if (local.year == today.year) {
                    "${local.dayOfMonth} ${MONTHS_GENITIVE[local.monthValue - 1]}"
                } else {
                    "${local.dayOfMonth} ${MONTHS_GENITIVE[local.monthValue - 1]} ${local.year}"
                }
            }
        }
        return "$dateLabel, $time"
    }

    private fun resolveZone(tzRaw: String?): ZoneId {
        // ZoneId.of throws on an unknown ID, and runCatching turns that into the fallback zone
        // instead of an exception, just as it does for a blank ID.
        val tz = tzRaw?.trim().orEmpty()
        if (tz.isBlank()) {
            return ZoneId.of(FALLBACK_TIMEZONE)
        }
        return runCatching { ZoneId.of(tz) }.getOrElse { ZoneId.of(FALLBACK_TIMEZONE) }
    }

    private fun toZoned(raw: String?, timezoneRaw: String?): ZonedDateTime? {
        if (raw.isNullOrBlank()) return null
        val zone = resolveZone(timezoneRaw)
        // Tries an explicit offset first, then a bracketed zone ID, then a UTC instant, each moved
        // to the resolved zone at the same instant; any other text, such as a date without a time,
        // gives null.
        return runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone) }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zone) }.getOrNull()
            ?: runCatching {
                Instant.parse(raw).atZone(zone)
            }.getOrNull()
    }

    private fun toLocalDate(raw: String?, timezoneRaw: String?): LocalDate? {
        val zoned = toZoned(raw, timezoneRaw)
        return zoned?.toLocalDate()
    }

    private fun toLocalTime(raw: String?, timezoneRaw: String?): String? {
        val zoned = toZoned(raw, timezoneRaw)
        val time = zoned?.toLocalTime() ?: return null
        return time.format(TIME_FORMAT)
    }

    @JvmStatic
    fun subscribersLabel(count: Int?): String? {
        // Null, zero and negative counts give null, so no label is shown.
        val value = count?.takeIf { it > 0 } ?: return null
        val mod100 = value % 100
        val mod10 = value % 10
        // The 11..14 check must come first so 11 and 112 take the plural; otherwise a last digit
        // of 1 gives the singular (21 gives "21 подписчик"), 2..4 the paucal form (23 gives "23
        // подписчика"), and the rest the plural.
        val word = when {
            mod100 in 11..14 -> "подписчиков"
            mod10 == 1 -> "подписчик"
            mod10 in 2..4 -> "подписчика"
            else -> "подписчиков"
        }
        return "$value $word"
    }

    /**
     * [raw] — адрес картинки. Пути /uploads/ дополняются корнем [mediaBase]; без него такие пути отбрасываются.
     * Остальные адреса принимаются только по https и без пробельных символов.
     */
    @JvmStatic
    fun safeImageUrl(raw: String?, mediaBase: String? = null): String? {
        val url = raw?.trim().orEmpty()
        // The literal word "channel", in any case, is treated like no image.
        if (url.isBlank() || url.equals("channel", ignoreCase = true)) return null
        if (url.startsWith("/uploads/")) {
            // Trailing slashes on the base are dropped, so joining it with the path's leading
            // slash leaves exactly one separator.
            val base = mediaBase?.trim()?.trimEnd('/').orEmpty()
            if (base.isBlank()) return null
            return base + url
        }
        // Upload paths return before this point, so they skip the https and whitespace checks.
        if (!url.startsWith("https://", ignoreCase = true)) return null
        if (url.any { it.isWhitespace() }) return null
        return url
    }

    @JvmStatic
    fun safeShareUrl(raw: String?): String? {
        val url = raw?.trim().orEmpty()
        // Only links under one fixed https prefix pass, matched case-insensitively; null becomes
        // empty and fails here.
        if (!url.startsWith("https://max.ru/", ignoreCase = true)) return null
        if (url.any { it.isWhitespace() }) return null
        return url
    }

    /**
     * Surrounding spaces and case are ignored; null or any other value means no banner.
     */
    @JvmStatic
    fun inviteShowsBanner(layout: String?): Boolean = layout?.trim()?.lowercase() == "banner"

    @JvmStatic
    fun inviteDismissWindowMillis(dismissDays: Int?, fallbackDays: Int? = 7): Long {
        // Uses dismissDays, else fallbackDays, else 7, then clamps to 0..365, so 3 gives
        // 259,200,000 ms and 1000 becomes 365 days; the Long factor keeps the product from
        // overflowing Int.
        val days = (dismissDays ?: fallbackDays ?: 7).coerceIn(0, 365)
        return days * 86_400_000L
    }

    /**
     * Deadline before which the invite stays hidden, e.g. nowMillis + 604,800,000 when both day
     * values are null.
     */
    @JvmStatic
    fun inviteHiddenUntil(nowMillis: Long, dismissDays: Int?, fallbackDays: Int? = 7): Long =
        nowMillis + inviteDismissWindowMillis(dismissDays, fallbackDays)

    /**
     * Unlike humanDate, these take month names from the formatter's default locale.
     */
    internal fun shortDate(local: LocalDate): String = local.format(SHORT_DATE_FORMAT)

    internal fun fullDate(local: LocalDate): String = local.format(FULL_DATE_FORMAT)
}
