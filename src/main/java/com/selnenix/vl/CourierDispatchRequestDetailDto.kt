/*
 * Bundles one request's details with its volunteer couriers and an assign-permission flag.
 */
package com.selnenix.vl

data class CourierDispatchRequestDetailDto(
    val request: CourierRequestDetailDto,
    val volunteers: List<CourierDispatchCourierDto>,
    val canAssign: Boolean
)
