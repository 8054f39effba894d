/*
 * Holds courier chat availability flags, the send permission and a reason code.
 */
package com.selnenix.vl

data class CourierChatChannelsDto(
    val androidAvailable: Boolean,
    val maxAvailable: Boolean,
    val chatAvailable: Boolean,
    val historyAvailable: Boolean,
    val canSend: Boolean,
    val reasonCode: String
)
