/*
 * Turns a date filter into a concrete range of ISO date strings: TODAY, WEEK and MONTH are
 * computed back from the given day, while PERIOD repairs and orders the user's own bounds. The
 * companion supplies the single-day starting state and the lenient parser PERIOD relies on.
 */
package com.selnenix.vl.kpp

import java.time.LocalDate
import java.time.format.DateTimeParseException

data class KppDateFilterState(
    val mode: KppFilterMode,
    val from: String,
    val to: String,
) {
    fun normalized(now: LocalDate = LocalDate.now()): KppDateFilterState = when (mode) {
        KppFilterMode.TODAY -> {
            val today = now.toString()
            copy(from = today, to = today)
        }

        // Both ends are inclusive, so minus 6 spans seven days.
        KppFilterMode.WEEK -> {
            copy(from = now.minusDays(6).toString(), to = now.toString())
        }

        KppFilterMode.MONTH -> {
            copy(from = now.minusDays(29).toString(), to = now.toString())
        }

        KppFilterMode.PERIOD -> {
            // An unreadable bound borrows the other one, else now; swapped bounds are reordered.
            val parsedFrom = parseDate(from) ?: parseDate(to) ?: now
            val parsedTo = parseDate(to) ?: parseDate(from) ?: now
            val min = if (parsedFrom <= parsedTo) parsedFrom else parsedTo
            val max = if (parsedFrom <= parsedTo) parsedTo else parsedFrom
            copy(from = min.toString(), to = max.toString())
        }
    }

    companion object {
        fun today(now: LocalDate = LocalDate.now()): KppDateFilterState {
            val d = now.toString()
            return KppDateFilterState(KppFilterMode.TODAY, d, d)
        }

        private fun parseDate(value: String): LocalDate? = try {
            if (value.isBlank()) null else LocalDate.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
