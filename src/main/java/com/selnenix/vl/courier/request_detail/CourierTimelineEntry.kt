/*
 * Immutable timeline row with a title, time label, optional note and date header, and a latest
 * flag.
 */
package com.selnenix.vl.courier.request_detail

internal data class CourierTimelineEntry(
    val title: String,
    val note: String?,
    val timeLabel: String,
    val dateHeader: String?,
    val isLatest: Boolean,
)
