/*
 * Immutable value holding one candidate courier's ids, name, contact, type, experience points and
 * active request count.
 */
package com.selnenix.vl

data class CourierTransferCandidateDto(
    val userId: Int,
    val profileId: Int,
    val name: String,
    val phone: String?,
    val courierType: String?,
    val experiencePoints: Int,
    val activeRequestsCount: Int
)
