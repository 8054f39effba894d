/*
 * Auto-SMS settings: a global enabled flag and two optional per-message item entries.
 */
package com.selnenix.vl

data class CourierAutoSmsDto(
    val enabled: Boolean,
    val onTheWay: CourierAutoSmsItemDto?,
    val reviewRequest: CourierAutoSmsItemDto?,
)
