/*
 * Checks how KppDateFilterState.normalized turns a filter mode and raw date strings into an ISO
 * from–to range, counted from a fixed today.
 */
package com.selnenix.vl.kpp

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class KppDateFilterStateTest {
    private val today = LocalDate.of(2026, 12, 16)

    @Test
    fun presetsCountBackFromTodayAndAPeriodIsOrderedAndFilledIn() {
        // WEEK covers 7 days ending today, both ends included.
        assertEquals("2026-12-10" to "2026-12-16", KppDateFilterState(KppFilterMode.WEEK, "", "").normalized(today).let { it.from to it.to })
        // MONTH ignores the given start and covers 30 days ending today.
        assertEquals("2026-11-17" to "2026-12-16", KppDateFilterState(KppFilterMode.MONTH, "2020-01-01", "").normalized(today).let { it.from to it.to })
        // A reversed period is swapped.
        assertEquals("2026-12-01" to "2026-12-20", KppDateFilterState(KppFilterMode.PERIOD, "2026-12-20", "2026-12-01").normalized(today).let { it.from to it.to })
        // A missing end is filled from the other end.
        assertEquals("2026-12-05" to "2026-12-05", KppDateFilterState(KppFilterMode.PERIOD, "", "2026-12-05").normalized(today).let { it.from to it.to })
        // Unparseable text falls back to today for both ends.
        assertEquals("2026-12-16" to "2026-12-16", KppDateFilterState(KppFilterMode.PERIOD, "вчера", "").normalized(today).let { it.from to it.to })
    }
}
