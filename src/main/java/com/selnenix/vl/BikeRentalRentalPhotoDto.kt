/*
 * Pairs a photo URL with a phase label, both plain strings.
 */
package com.selnenix.vl

data class BikeRentalRentalPhotoDto(
    val phase: String,
    val url: String,
)
