/*
 * Holds one coordinate pair and serialises it as a [lat, lng] array.
 */
package com.selnenix.vl.courier.request_detail

import org.json.JSONArray

data class CustomerMapPoint(val lat: Double, val lng: Double) {
    fun coordinates(): JSONArray = JSONArray().put(lat).put(lng)
}
