/*
 * Holds one pickup or delivery deadline; its epoch-millisecond time may be null.
 */
package com.selnenix.vl.courier

data class JobDeadline(
    val kind: JobDeadlineKind,
    val label: String,
    val timeLabel: String,
    val deadlineEpochMs: Long?,
    val sourceField: String,
)
