/*
 * Describes a delivery zone, its boundary as GeoJSON text and nullable preview price, distance and
 * error.
 */
package com.selnenix.vl

data class CourierDeliveryZoneDto(
    val id: Int,
    val pointId: Int?,
    val title: String?,
    val description: String?,
    val tariffMode: String?,
    val isUniversal: Boolean,
    val isActive: Boolean,
    val sortOrder: Int,
    val imageUrl: String?,
    val boundaryGeoJson: String?,
    val previewPriceTokens: Int?,
    val previewDistanceKm: Double?,
    val previewError: String?,
    val deliveryMinutes: Int? = null,
    val addressFit: String? = null,
)
