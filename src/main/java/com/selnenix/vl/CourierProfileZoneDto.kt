/*
 * Holds one zone: id and isSelected are required, while the text and city fields may be null.
 */
package com.selnenix.vl

data class CourierProfileZoneDto(
    val id: Int,
    val title: String?,
    val description: String?,
    val serviceCityId: Int?,
    val serviceCityName: String?,
    val isSelected: Boolean
)
