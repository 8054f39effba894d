/*
 * Holds carpool response counts by status, each defaulting to zero when not supplied.
 */
package com.selnenix.vl.carpool

data class CarpoolResponseCountersDto(
    val total: Int = 0,
    val pending: Int = 0,
    val accepted: Int = 0,
    val completed: Int = 0
)
