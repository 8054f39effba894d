/*
 * Map tracking state: where the courier heads, its last position and its route. mapPayload
 * serialises the target, destination, courier and track as lat-then-lng arrays; the timestamps
 * stay out of the payload.
 */
package com.selnenix.vl.courier.request_detail

import org.json.JSONArray
import org.json.JSONObject

data class CustomerTracking(
    val target: String,
    val destination: CustomerMapPoint,
    val courier: CustomerMapPoint?,
    val updatedAt: String?,
    val track: List<CustomerMapPoint>,
    val validUntil: String? = null
) {
    fun mapPayload(): JSONObject = JSONObject()
        .put("target", target)
        .put("destination", destination.coordinates())
        .put("courier", courier?.coordinates() ?: JSONObject.NULL)
        .put("track", JSONArray(track.map(CustomerMapPoint::coordinates)))
}
