/*
 * Plain data holder for a named point with coordinates and a radius in meters.
 */
package com.selnenix.vl

data class BikeRentalPointDto(
    val id: Int,
    val name: String,
    val lat: Double,
    val lng: Double,
    val radiusMeters: Int,
)
