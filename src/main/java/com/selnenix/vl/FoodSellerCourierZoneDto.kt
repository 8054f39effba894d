/*
 * Carries one courier zone; its description and boundary GeoJSON may be null.
 */
package com.selnenix.vl

data class FoodSellerCourierZoneDto(
    val id: Int,
    val title: String,
    val description: String?,
    val tariffMode: String,
    val boundaryGeoJson: String?
)
