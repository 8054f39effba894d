package com.selnenix.vl.courier.request_detail

// Rows without a timestamp sort after all timed rows.
internal class TimelineSortAtComparator : Comparator<CourierRequestDetailViewModel.TimelineRow> {
    override fun compare(
        left: CourierRequestDetailViewModel.TimelineRow,
        right: CourierRequestDetailViewModel.TimelineRow
    ): Int {
        // A null timestamp becomes Long.MAX_VALUE, so a row whose real timestamp is Long.MAX_VALUE
        // ties with untimed rows.
        return compareValues(left.sortAtMs ?: Long.MAX_VALUE, right.sortAtMs ?: Long.MAX_VALUE)
    }
}
