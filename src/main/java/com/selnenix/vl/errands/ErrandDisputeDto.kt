/*
 * Carries one dispute record, with status as free text and resolution optional.
 */
package com.selnenix.vl.errands

data class ErrandDisputeDto(
    val id: Int,
    val status: String,
    val reason: String,
    val resolution: String?,
    val createdAt: String?,
)
