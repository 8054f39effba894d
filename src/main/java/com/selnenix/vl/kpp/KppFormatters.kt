/*
 * Turns raw date strings and guest records into display text, returning null, a dash or a
 * placeholder rather than throwing on bad input. Date parsers are tried from most to least
 * specific, so a full timestamp keeps its time while a bare or malformed date degrades to a day or
 * its raw prefix.
 */
package com.selnenix.vl.kpp

import com.selnenix.vl.KppGuestDto
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object KppFormatters {
    fun normalizeStatusKey(status: String?): String = (status ?: "").trim().uppercase()

    fun formatDate(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val out = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        // Offset form is tried first, then zoned; if both fail, only the first ten characters are
        // read as a date and the time is dropped.
        val dateTime = runCatching { OffsetDateTime.parse(raw).toLocalDateTime() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(raw).toLocalDateTime() }.getOrNull()
        if (dateTime != null) return dateTime.format(out)
        return runCatching { LocalDate.parse(raw.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrNull()
    }

    fun formatShortDate(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Unparseable input is shown as its first ten characters rather than hidden.
        val d = runCatching { LocalDate.parse(raw.take(10)) }.getOrNull() ?: return raw.take(10)
        return d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }

    fun formatPeriod(from: String?, to: String?): String {
        val f = formatShortDate(from) ?: "—"
        val t = formatShortDate(to) ?: "—"
        return "$f — $t"
    }

    fun formatLocalDateShort(iso: String): String = parseLocalDate(iso)?.format(DateTimeFormatter.ofPattern("dd.MM"))
        ?: iso

    fun parseLocalDate(s: String?): LocalDate? {
        if (s.isNullOrBlank()) return null
        return try { LocalDate.parse(s) } catch (_: DateTimeParseException) { null }
    }

    fun guestShortFio(g: KppGuestDto): String {
        if (!g.fullName.isNullOrBlank()) return g.fullName
        val parts = listOfNotNull(g.lastName, g.firstName, g.middleName).filter { it.isNotBlank() }
        // Name parts are joined in last, first, middle order; with none, the guest id stands in.
        return if (parts.isEmpty()) "Гость #${g.id}" else parts.joinToString(" ")
    }

    fun guestCarText(g: KppGuestDto): String {
        val model = listOfNotNull(g.carMake, g.carModel).filter { it.isNotBlank() }.joinToString(" ")
        val plate = g.carPlate.orEmpty()
        return when {
            // With make or model but no plate only the model shows; with neither, the result is
            // empty.
            model.isNotBlank() && plate.isNotBlank() -> "$model • $plate"
            model.isNotBlank() -> model
            plate.isNotBlank() -> plate
            else -> ""
        }
    }
}
