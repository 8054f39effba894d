/*
 * Describes one courier as a dispatch candidate, with online state, workload and match flags.
 */
package com.selnenix.vl

data class CourierDispatchCourierDto(
    val courierUserId: Int,
    val name: String,
    val phone: String?,
    val courierType: String?,
    val isOnline: Boolean,
    val workMode: String,
    val activeJobsCount: Int,
    val isVolunteer: Boolean,
    val zoneMatch: Boolean,
    val typeOk: Boolean,
    val createdAt: String?,
)
