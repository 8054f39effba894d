/*
 * Carries one page of moderation items, plus the total count and the limit and offset of the page.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationModerationQueueDto(
    val items: List<CarpoolVerificationModerationItemDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
