/*
 * Groups an offer's ready-to-show strings, keeping the raw status beside its label; all fields are
 * non-null and required.
 */
package com.selnenix.vl.courier.offer

data class OfferDisplay(
    val statusRaw: String,
    val statusLabel: String,

    val requestStatusText: String,
    val pointText: String,
    val addressText: String,
    val recipientText: String,
    val commentText: String,

    val scheduleText: String,
    val deadlineText: String,
)
