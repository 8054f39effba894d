/*
 * One map preview marker at a position, with counts defaulting to zero.
 */
package com.selnenix.vl.partner.menu

data class PreviewMarker(
    val lat: Double,
    val lng: Double,
    val isCourier: Boolean,
    val title: String,
    val count: Int = 0,
    val reward: Int = 0,
    val active: Int = 0,
    val done: Int = 0,
    val open: Boolean = false,
)
