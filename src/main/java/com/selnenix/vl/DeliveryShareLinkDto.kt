/*
 * Link to a delivery, with ready-made text for sharing and SMS.
 */
package com.selnenix.vl

data class DeliveryShareLinkDto(
    val url: String,
    val shareText: String,
    val smsText: String
)
