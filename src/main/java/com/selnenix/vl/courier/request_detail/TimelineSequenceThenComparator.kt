/*
 * Wraps another timeline comparator and breaks its ties by row sequence. For example, two untimed
 * rows that TimelineSortAtComparator ranks as equal are then ordered by sequence.
 */
package com.selnenix.vl.courier.request_detail

internal class TimelineSequenceThenComparator(
    private val comparator: Comparator<CourierRequestDetailViewModel.TimelineRow>
) : Comparator<CourierRequestDetailViewModel.TimelineRow> {
    override fun compare(
        left: CourierRequestDetailViewModel.TimelineRow,
        right: CourierRequestDetailViewModel.TimelineRow
    ): Int {
        val result = comparator.compare(left, right)
        if (result != 0) return result
        return compareValues(
            left.sequence,
            right.sequence
        )
    }
}
