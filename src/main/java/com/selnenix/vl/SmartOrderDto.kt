/*
 * Immutable snapshot of a smart order that parseSmartOrder builds from server JSON; its optional
 * texts are null when the JSON value is missing, null or blank.
 */
package com.selnenix.vl

data class SmartOrderDto(
    val state: String,
    val partnerUrl: String?,
    val buttonLabel: String?,
    val number: String?,
    val version: Int,
    val fourDigits: Boolean,
    val canSubmitNumber: Boolean,
    val numberRequired: Boolean,
    val autoRemind: Boolean,
    val readyToOrder: Boolean,
    val notificationChannels: List<SmartOrderChannel> = emptyList(),
)
