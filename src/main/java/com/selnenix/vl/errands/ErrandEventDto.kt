/*
 * Immutable record of one errand event, with optional status transition, note and before/after
 * kopeck amounts.
 */
package com.selnenix.vl.errands

data class ErrandEventDto(
    val type: String,
    val fromStatus: String?,
    val toStatus: String?,
    val note: String?,
    val createdAt: String?,
    val previousKopecks: Int? = null,
    val newKopecks: Int? = null
)
