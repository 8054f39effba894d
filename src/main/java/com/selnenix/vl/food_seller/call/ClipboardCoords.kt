/*
 * Latitude and longitude pair returned by the clipboard coordinate parser.
 */
package com.selnenix.vl.food_seller.call

data class ClipboardCoords(val lat: Double, val lng: Double)
