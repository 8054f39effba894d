/*
 * Immutable tariff value; isPromoted and isCurrent default to false when omitted.
 */
package com.selnenix.vl

data class DirectoryTariffDto(
    val id: Int,
    val name: String,
    val durationDays: Int,
    val price: Int,
    val isPromoted: Boolean = false,
    val isCurrent: Boolean = false,
)
