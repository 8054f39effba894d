/*
 * Orders timeline rows by ascending sortAtMs. Rows with no timestamp are treated as Long.MAX_VALUE
 * and sort last.
 */
package com.selnenix.vl

import kotlin.comparisons.compareValues

internal class CourierTimelineSortAtComparator : Comparator<CourierRequestActivity.CourierTimelineRow> {
    override fun compare(a: CourierRequestActivity.CourierTimelineRow, b: CourierRequestActivity.CourierTimelineRow): Int {
        return compareValues(a.sortAtMs ?: Long.MAX_VALUE, b.sortAtMs ?: Long.MAX_VALUE)
    }
}
