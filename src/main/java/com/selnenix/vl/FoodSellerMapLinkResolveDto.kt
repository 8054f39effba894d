/*
 * Result of resolving a map link: a found flag, optional coordinates and address, and a source
 * label.
 */
package com.selnenix.vl

data class FoodSellerMapLinkResolveDto(
    val found: Boolean,
    val lat: Double?,
    val lng: Double?,
    val address: String?,
    val source: String,
)
