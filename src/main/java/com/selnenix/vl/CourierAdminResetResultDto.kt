/*
 * Bundles an admin reset result: the preservePoints flag, the deleted summary and upload counts.
 */
package com.selnenix.vl

data class CourierAdminResetResultDto(
    val preservePoints: Boolean,
    val deleted: CourierAdminResetDeletedDto,
    val deletedUploads: CourierAdminResetUploadsDto,
)
