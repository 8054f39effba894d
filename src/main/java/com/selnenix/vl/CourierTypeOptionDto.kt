/*
 * Describes one courier type option: allowed, ready and active flags plus missing field names.
 */
package com.selnenix.vl

data class CourierTypeOptionDto(
    val type: String,
    val allowed: Boolean,
    val ready: Boolean,
    val active: Boolean,
    val missingFields: List<String>
)
