/*
 * A single task progress event with a value and an optional request id.
 */
package com.selnenix.vl

data class CourierTaskProgressEntryDto(
    val id: String,
    val type: String,
    val occurredAt: String?,
    val value: Int,
    val requestId: Int?,
    val label: String,
)
