/*
 * One auto-SMS item's state, display label, manual-blocking flag and optional update time.
 */
package com.selnenix.vl

data class CourierAutoSmsItemDto(
    val state: String,
    val label: String,
    val blocksManual: Boolean,
    val updatedAt: String?,
)
