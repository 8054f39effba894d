/*
 * Wraps another timeline-row comparator and breaks its ties by ascending sequence, so rows it
 * considers equal still get a deterministic order.
 */
package com.selnenix.vl

import kotlin.comparisons.compareValues

internal class CourierTimelineSequenceComparator(
    private val comparator: Comparator<CourierRequestActivity.CourierTimelineRow>
) : Comparator<CourierRequestActivity.CourierTimelineRow> {
    override fun compare(a: CourierRequestActivity.CourierTimelineRow, b: CourierRequestActivity.CourierTimelineRow): Int {
        val compared = comparator.compare(a, b)
        if (compared != 0) return compared
        return compareValues(a.sequence, b.sequence)
    }
}
