/*
 * Immutable record of a courier share link's send time, sender, and open counts.
 */
package com.selnenix.vl

data class CourierShareLinkStatusDto(
    val url: String,
    val sentAt: String?,
    val sentBy: String? = null,
    val recipientOpenedAt: String?,
    val recipientOpenCount: Int,
    val courierOpenCount: Int,
    val reviewRequestedAt: String? = null,
)
