/*
 * Holds one Int per upload category, used as the deletedUploads part of a reset result.
 */
package com.selnenix.vl

data class CourierAdminResetUploadsDto(
    val courierVerification: Int,
    val courierPoints: Int,
    val courierZones: Int,
)
