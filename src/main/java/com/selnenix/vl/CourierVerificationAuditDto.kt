/*
 * Immutable record of one verification audit entry: its action, plus optional comment, timestamp
 * and actor details.
 */
package com.selnenix.vl

data class CourierVerificationAuditDto(
    val id: Int,
    val action: String,
    val comment: String?,
    val createdAt: String?,
    val actorUserId: Int?,
    val actorName: String?,
    val actorPhone: String?
)
