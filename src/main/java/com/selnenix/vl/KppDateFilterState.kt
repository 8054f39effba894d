/*
 * Holds a date filter's mode and its from and to bounds as ISO date strings, and turns them into a
 * concrete inclusive range. normalized recomputes both bounds from a given day for the preset
 * modes and repairs user-entered bounds for PERIOD. today builds the default single-day state.
 */
package com.selnenix.vl

import java.time.LocalDate
import java.time.format.DateTimeParseException

internal data class KppDateFilterState(
    val mode: KppFilterMode,
    val from: String,
    val to: String,
) {
    fun normalized(now: LocalDate = LocalDate.now()): KppDateFilterState {
        return when (mode) {
            KppFilterMode.TODAY -> copy(from = now.toString(), to = now.toString())
            // Both bounds are inclusive, so WEEK spans seven days ending today and MONTH spans
            // thirty.
            KppFilterMode.WEEK -> copy(from = now.minusDays(6).toString(), to = now.toString())
            KppFilterMode.MONTH -> copy(from = now.minusDays(29).toString(), to = now.toString())
            KppFilterMode.PERIOD -> {
                // A missing bound falls back to the other one, then to today; reversed bounds are swapped.
                val normalizedFrom = parseDate(from) ?: parseDate(to) ?: now
                val normalizedTo = parseDate(to) ?: parseDate(from) ?: normalizedFrom
                // For example, a blank from with a valid to yields a one-day range on that to
                // date.
                copy(
                    from = minOf(normalizedFrom, normalizedTo).toString(),
                    to = maxOf(normalizedFrom, normalizedTo).toString(),
                )
            }
        }
    }

    companion object {
        fun today(now: LocalDate = LocalDate.now()): KppDateFilterState =
            KppDateFilterState(
                mode = KppFilterMode.TODAY,
                from = now.toString(),
                to = now.toString(),
            )

        /**
         * Blank or malformed text yields null instead of throwing; only the ISO year-month-day
         * form parses.
         */
        private fun parseDate(raw: String): LocalDate? {
            return try {
                if (raw.isBlank()) null else LocalDate.parse(raw)
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
